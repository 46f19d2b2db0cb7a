package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun SmActionRow(title: String, subtitle: String, icon: ImageVector, color: Color, click: () -> Unit) {
    // The whole row is one click target, so the icon and texts need no handlers of their own.
    Surface(
        onClick = click,
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFFF7F8FA)
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(shape = RoundedCornerShape(12.dp), color = color) {
                // A null content description leaves this icon out of screen reader output, so the
                // title and subtitle alone describe the row.
                Icon(icon, null, Modifier.padding(8.dp), tint = Color.White)
            }
            // The weight takes the width left after the icon and chevron, so a long title wraps
            // here instead of pushing the chevron out of the row.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, color = teal, fontSize = 12.sp)
            }
            Icon(Icons.Outlined.ChevronRight, null, tint = smBlue)
        }
    }
}

// Share of completed items out of the total; 0 when there is no total.
private fun JSONObject.completionRatio(): Float = if (optInt("total") > 0) optInt("completed").toFloat() / optInt("total") else 0f
