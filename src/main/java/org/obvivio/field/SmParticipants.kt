/*
 * Builds a participant JSON record and a dropdown picker composable used to choose among keyed
 * options. smPerson copies selected fields from a source object into a fresh one, and SmChoice
 * shows a button that opens a menu and reports the chosen key through its select callback.
 */
package org.obvivio.field

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import org.json.JSONObject

fun smPerson(p: JSONObject): JSONObject = JSONObject().apply {
    // participantId wins over id only when present, so {"id":7} yields 7, but
    // {"participantId":0,"id":5} yields 0, because optInt returns the stored 0 rather than the
    // fallback.
    val id = p.optInt("participantId", p.optInt("id"))
    // Ids of zero or below, including absent ones, leave participantId out entirely.
    if (id > 0) put("participantId", p.optInt("participantId", p.optInt("id")))
    // A missing localId reads as an empty string, so blank or absent values add no
    // participantLocalId key.
    if(p.optString("localId").isNotBlank()) put("participantLocalId", p.optString("localId"))
    // Name is always written, as an empty string when the source has none.
    put("name", p.optString("name"))
}

@Composable
fun SmChoice(label:String, options:List<Pair<String,String>>, value:String, enabled:Boolean = true, mandatory:Boolean = false, boxed:Boolean = false, select:(String)->Unit) {
    // Menu visibility lives only in this composition and resets when the composable leaves it.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        val shape = RoundedCornerShape(if (boxed) 5.dp else 28.dp)
        // Only the boxed style gets a border; the pill style passes null.
        val border = if (boxed) BorderStroke(1.dp, Color(0xFFD8DEE6)) else null
        val colors = ButtonDefaults.buttonColors(containerColor=if(boxed) Color.White else Color(0xFFF0F2F8), contentColor=royalBlue)
        Button(onClick={open=true}, modifier=Modifier.fillMaxWidth().heightIn(min=56.dp), enabled=enabled, shape=shape, colors=colors, border=border, contentPadding=PaddingValues(horizontal=10.dp, vertical=8.dp)) {
            Icon(participantIcon(label), null, modifier=Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // Shows the selected option's caption, or the label as a placeholder when nothing matches
            Text(options.firstOrNull { it.first == value }?.second ?: label, modifier=Modifier.weight(1f), color=if(value.isBlank()) Color(0xFF788598) else MaterialTheme.colorScheme.onSurface, fontSize=17.sp, fontWeight=FontWeight.Normal)
            // The asterisk is purely visual; nothing here blocks an empty value.
            if (mandatory) Text(" *", color=Color.Red, fontSize=18.sp)
            Icon(Icons.Outlined.ArrowDropDown, null, modifier=Modifier.size(18.dp))
        }
        // Dismissing closes the menu without calling select, so the value stays unchanged.
        DropdownMenu(expanded=open, onDismissRequest={open=false}) {
            // Items appear in list order; with duplicate keys, the button shows the first match.
            options.forEach { item ->
                DropdownMenuItem(text={ Text(item.second) }, onClick={ select(item.first); open=false })
            }
        }
    }
}
