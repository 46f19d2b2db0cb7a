/*
 * Compose screen content for recording attendance: a dropdown picks a trainee from a list of JSON
 * person objects, and one button per action sends a payload naming that person and the action to
 * the save callback. When a saved record is being edited, its payload is parsed to preselect the
 * person it was saved for. That choice is looked up again in the current list on every
 * recomposition.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.json.JSONObject

@Composable
private fun PersonChoice(people: List<JSONObject>, selected: JSONObject?, choose: (JSONObject) -> Unit) {
    // Keyed on the selected person's ids, so the menu state is recreated closed whenever the
    // selection changes.
    val expanded = remember(selected?.safeString("localId"), selected?.optInt("id")) { mutableStateOf(false) }
    Box {
        FieldButton({ expanded.value = true }, enabled = people.isNotEmpty()) { Text(selected?.label("name","participantName") ?: "Select trainee") }
        DropdownMenu(expanded.value, { expanded.value = false }) { people.forEach { p -> DropdownMenuItem(text = { Text(p.label("name","participantName")) }, onClick = { choose(p); expanded.value = false }) } }
    }
}

// Unsynced people are referenced by their local id, synced ones by their server id.
internal fun personPayload(person: JSONObject): JSONObject = JSONObject().apply {
    val localId = person.optString("localId")
    if (localId.isNotBlank()) put("participantLocalId", localId) else put("participantId", person.number("id", "participantId"))
    put("name", person.label("name", "participantName"))
}

@Composable internal fun AttendanceEntry(
    people: List<JSONObject>,
    programme: Programme,
    draft: FieldRecord?,
    busy: Boolean,
    save: (JSONObject) -> Unit,
) {
    val loadedPayload = draft?.let { JSONObject(it.payload) }
    // Preselect the person the edited record was saved for.
    val selected = remember(draft?.id) {
        androidx.compose.runtime.mutableStateOf(people.firstOrNull { p ->
            loadedPayload != null && (
                (p.number("id","participantId") == loadedPayload.optInt("participantId") && loadedPayload.optInt("participantId") > 0) ||
                (p.optString("localId") == loadedPayload.optString("participantLocalId") && loadedPayload.optString("participantLocalId").isNotBlank())
            )
        })
    }
    // Swaps the stored selection for the matching entry in the latest list, so the status shown
    // comes from fresh data. If that person is no longer listed, the stored object is kept.
    val current = people.firstOrNull { p -> samePerson(p, selected.value) } ?: selected.value
    PersonChoice(people, current) { selected.value = it }
    current?.let {
        Text(it.label("attendanceStatus"), color = teal)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // SM records Present or Absent, and every other programme records In or Out. Each button
        // saves at once, with no confirmation step.
        val actions = if (programme == Programme.SM) listOf("Present", "Absent") else listOf("In", "Out")
        actions.forEach { action ->
            FieldButton(onClick = { current?.let { save(personPayload(it).put("attendance", action)) } }, enabled = current != null && !busy) {
                Text("Save $action")
            }
        }
    }
}
