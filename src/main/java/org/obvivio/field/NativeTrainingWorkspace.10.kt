/*
 * Shows up to two dialogs driven by caller-owned MutableState holders: an out-of-range GPS warning
 * whenever distanceWarning is set, and a save confirmation whenever taskConfirm holds a record
 * kind. On confirmation, a JSON payload is built, the GPS fix is attached for class start or end,
 * and the result is passed to save; any failure becomes the message text.
 */
package org.obvivio.field

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

@Composable
internal fun TaskConfirmationDialog(taskConfirm: MutableState<RecordKind?>, batchId: Int, selected: MutableState<JSONObject?>, gpsFix: MutableState<CaptureFix?>, distanceWarning: MutableState<Pair<RecordKind, Double?>?>, message: MutableState<String>, saveEvent: (RecordKind) -> Unit, save: (RecordKind, JSONObject) -> Unit) {
    val warning = distanceWarning.value
    // This warning is independent of taskConfirm, so both dialogs can be on screen together.
    // Dismissing it clears the fix too, so the next attempt must obtain a new fix.
    if (warning != null) {
        val (warningKind, distance) = warning
        // A null distance means no reference location, and toInt truncates, so 152.9 is shown as
        // 152 metres.
        AlertDialog(onDismissRequest = { distanceWarning.value = null; gpsFix.value = null }, title = { Text("Out of GPS range") }, text = { Text(if (distance == null) "The saved reference location is unavailable. Continue with your current GPS location?" else "You are ${distance.toInt()} metres from the ${if (warningKind == RecordKind.CLASS_START) "training venue" else "class start location"}. Do you want to continue?") }, confirmButton = { TextButton(onClick = { saveEvent(warningKind) }) { Text("Yes, continue") } }, dismissButton = { TextButton({ distanceWarning.value = null; gpsFix.value = null }) { Text("No") } })
    }
    val kind = taskConfirm.value
    // Nothing more is shown when no record kind is pending.
    if (kind == null) return
    AlertDialog(onDismissRequest = { taskConfirm.value = null }, title = { Text(kind.title) }, text = { Text("Save this request for batch $batchId, class ${selected.value?.optInt("day")}? It will synchronize automatically. Server checks still apply.") }, confirmButton = {
        TextButton(onClick = {
            try {
                val payload = JSONObject()
                // Only class start and end records carry the current location.
                if (kind == RecordKind.CLASS_START || kind == RecordKind.CLASS_END) {
                    // Anything thrown here or by save is handled by the catch below.
                    val fix = requireFresh(gpsFix.value)
                    payload.put("latitude", fix.latitude).put("longitude", fix.longitude).put("accuracyMeters", fix.accuracy)
                }
                save(kind, payload)
            } catch (e: Exception) {
                // A null exception message is shown as an empty string, and the dialog is closed.
                message.value = e.message ?: ""
                taskConfirm.value = null
            }
        }) { Text("Confirm and save") }
    }, dismissButton = { TextButton({ taskConfirm.value = null }) { Text("Cancel") } })
}
