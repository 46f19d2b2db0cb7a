/*
 * Builds two small Compose pieces for planning screens: a dropdown that picks one JSON row by its
 * integer id, and a rounded badge that shows a proposal's status. The dropdown keeps only its open
 * or closed state, reports the picked id through its callback and relies on the caller to store
 * that id and pass it back as selected. The badge maps the status, ignoring case, to a background
 * colour through proposalColour and to an icon, so the two mappings must list the same statuses.
 */
package org.obvivio.field

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import org.json.JSONObject

// Dropdown that picks one of the rows by its "id" and shows the chosen row's title.
@Composable
private fun PlanningChoice(
    title: String,
    rows: List<JSONObject>,
    selected: Int,
    choose: (Int) -> Unit,
) {
    // Remembered per call site, so each dropdown opens and closes on its own; both dismissal and a
    // pick reset it to closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = smBlue), shape = RoundedCornerShape(10.dp)) {
            // With no matching id, for example when selected is -1, the button shows "Select "
            // plus the title; optInt reads a missing id as 0.
            val name = rows.firstOrNull { it.optInt("id") == selected }?.optString("title") ?: "Select $title"
            Text(name)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            rows.forEach { row ->
                DropdownMenuItem(text = { Text(row.optString("title")) }, onClick = {
                    choose(row.optInt("id"))
                    expanded = false
                })
            }
        }
    }
}

/**
 * A status of "Approved" or "APPROVED" gets the same colour, and any unlisted or blank status gets
 * the final default.
 */
private fun proposalColour(status: String) =
    when (status.lowercase()) {
        "approved" -> Color(0xFFE6F4EC)
        "rejected", "returned" -> Color(0xFFFFEBE9)
        "submitted", "pending submission" -> Color(0xFFE8EFFF)
        else -> Color(0xFFFFF4DB)
    }

@Composable
private fun ProposalBadge(status: String) {
    Surface(shape = RoundedCornerShape(20.dp), color = proposalColour(status), border = BorderStroke(1.dp, smBlue.copy(alpha = .2f))) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Uses the same status groups as proposalColour, so a blank status shows EditNote,
            // which fits the "Draft" label.
            val icon = when (status.lowercase()) {
                "approved" -> Icons.Outlined.CheckCircle
                "rejected", "returned" -> Icons.Outlined.ErrorOutline
                "submitted", "pending submission" -> Icons.Outlined.Schedule
                else -> Icons.Outlined.EditNote
            }
            // No content description, because the text beside the icon already states the status.
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = smBlue)
            // A blank or whitespace-only status reads "Draft", while any other status is shown as
            // given, in its own casing.
            Text(status.ifBlank { "Draft" }, color = smBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
