/*
 * Compose pieces for removing a participant from a batch and for picking a participant. The Remove
 * button in the delete confirmation copies the entry being edited and overlays the server copy's
 * serverRevision when a server copy exists. It passes that copy to the delete callback, then
 * closes the confirmation and clears the form, while Cancel only closes the confirmation. Editing,
 * entered values, attachment and confirmation are caller-owned states shared by these functions.
 * Starting an edit sets the editing state before the form is scrolled into view.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Returns the form to empty: no participant being edited, no entered field values and no
 * attachment.
 */
internal fun resetParticipantEntry(values: SnapshotStateMap<*, *>, editing: MutableState<JSONObject?>, attachment: MutableState<JSONObject?>) {
    setEditing(editing, null)
    values.clear()
    setAttachment(attachment, null)
}

private fun dismissDeleteConfirm(deleteConfirm: MutableState<Boolean>) {
    setDeleteConfirm(deleteConfirm, false)
}

@Composable
internal fun DeleteButton(
    editing: MutableState<JSONObject?>,
    serverCurrent: JSONObject?,
    delete: (JSONObject) -> Unit,
    deleteConfirm: MutableState<Boolean>,
    values: SnapshotStateMap<*, *>,
    attachment: MutableState<JSONObject?>,
) {
    // Keyed on all six inputs, so the click lambda is rebuilt whenever any state object or the
    // delete callback changes, rather than keeping old ones.
    TextButton(onClick = remember(editing, serverCurrent, delete, deleteConfirm, values, attachment) { {
        // Assumes a participant is being edited while this button shows; a null editing value
        // throws NullPointerException here.
        val editingValue = participantEntryEditing(editing)!!
        // Round-tripping through toString builds a separate JSONObject, so the put below leaves
        // the object held in editing untouched.
        val target = org.json.JSONObject(editingValue.toString())
        // Keep the request's own revision unless the server copy supplies one
        serverCurrent?.optString("serverRevision")?.let { target.put("serverRevision", it) }
        delete(target)
        // Runs only after delete returns; if delete throws, the confirmation stays open and the
        // form keeps its contents.
        setDeleteConfirm(deleteConfirm, false)
        resetParticipantEntry(values, editing, attachment)
    } }) {
        Text("Remove")
    }
}

@Composable
internal fun CancelButton(deleteConfirm: MutableState<Boolean>) {
    TextButton(onClick = remember(deleteConfirm) { { setDeleteConfirm(deleteConfirm, false) } }) { Text("Cancel") }
}

@Composable
internal fun DeleteConfirmText(editing: MutableState<JSONObject?>) {
    val editingValue = participantEntryEditing(editing)
    Text("Remove ${editingValue?.label("name", "participantName")} from this batch? The request will be saved and submitted when connected. Attendance and other server restrictions still apply.")
}

private fun onQueryChange(query: MutableState<String>, v: String) { setQuery(query, v) }

// Starts editing the participant and scrolls the form into view
internal fun editParticipant(p: JSONObject, scope: CoroutineScope, editing: MutableState<JSONObject?>, formStart: BringIntoViewRequester) {
    setEditing(editing, p)
    // bringIntoView suspends, so it runs in a coroutine on the given scope after the editing state
    // has been set.
    scope.launch { formStart.bringIntoView() }
}

@Composable
private fun PersonChoice(people: List<JSONObject>, selected: JSONObject?, choose: (JSONObject) -> Unit) {
    // Menu expansion is per picker, kept across recompositions and closed at first.
    val expanded = remember { mutableStateOf(false) }
    Box {
        FieldOutlinedButton(onClick = { expanded.value = true }) {
            Text(selected?.label("name", "participantName") ?: "Choose participant")
        }
        DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
            people.forEach { p -> 
                DropdownMenuItem(onClick = remember(choose, p) { {
                    choose(p)
                    expanded.value = false
                } }, text = { Text(p.label("name", "participantName").orEmpty()) })
            }
        }
    }
}
