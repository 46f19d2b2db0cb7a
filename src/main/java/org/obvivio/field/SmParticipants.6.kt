/*
 * Gives the participants screen the click handlers and small composables it uses, all acting on
 * Compose state holders that the caller owns and passes in. Choosing a participant copies its
 * labelled fields and first attachment into the editor state, then bumps two counters. The schemes
 * toggle flips a single Boolean, and the icon reads that same Boolean. Deletion runs through the
 * deletion holder: setting it to a participant opens the dialog, and setting it to null closes it.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Handlers of the SmParticipants screen: filling the editor from a participant,
// the government schemes toggle and the delete confirmation dialog.

fun SmParticipants_lambda_120_lambda_119_lambda_112_lambda_111_lambda_108_lambda_107(
    p: JSONObject,
    values: SnapshotStateMap<String, String?>,
    savedParticipant: MutableState<JSONObject?>,
    editing: MutableState<JSONObject?>,
    labels: Map<String, String>,
    photo: MutableState<JSONObject?>,
    formKey: MutableIntState,
    editorFocusRequest: MutableIntState,
) {
    SmParticipants_lambda_47(savedParticipant, null)
    SmParticipants_lambda_24(editing, p)
    // Clearing first stops fields left over from the previously edited participant from staying in
    // the form, since only keys that are in labels get copied back.
    values.clear()
    p.keys().forEach {
        if (it in labels.keys)
            values[it] = p.optString(it)
    }
    // Only the first attachment is used; this is null when the array is absent or empty.
    photo.value = p.optJSONArray("attachments")?.optJSONObject(0)
    // Both counters go up instead of being set, so they change even when the same participant is
    // picked twice, for example 3 becomes 4 and then 5.
    formKey.intValue += 1
    editorFocusRequest.intValue += 1
}

fun SmParticipants_lambda_120_lambda_119_lambda_112_lambda_111_lambda_110_lambda_109(
    p: JSONObject,
    deletion: MutableState<JSONObject?>,
) {
    SmParticipants_lambda_59(deletion, p)
}

private fun SmParticipants_lambda_120_lambda_119_lambda_114(showSchemes: MutableState<Boolean>): Boolean {
    return showSchemes.value
}

private fun SmParticipants_lambda_120_lambda_119_lambda_115(showSchemes: MutableState<Boolean>, value: Boolean) {
    showSchemes.value = value
}

fun SmParticipants_lambda_120_lambda_119_lambda_117_lambda_116(showSchemes: MutableState<Boolean>) {
    // Reads the current value through the getter and writes back its negation, so true becomes
    // false.
    SmParticipants_lambda_120_lambda_119_lambda_115(showSchemes, !SmParticipants_lambda_120_lambda_119_lambda_114(showSchemes))
}

@Composable
fun RowScope.SmParticipants_lambda_120_lambda_119_lambda_118(showSchemes: MutableState<Boolean>) {
    Icon(imageVector = Icons.Outlined.AccountBalance, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(text = " Govt. schemes")
    // ExpandLess shows while the list is open and ExpandMore while it is closed.
    Icon(imageVector = (if (SmParticipants_lambda_120_lambda_119_lambda_114(showSchemes)) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore), contentDescription = null)
}

fun SmParticipants_lambda_130_lambda_122_lambda_121(deletion: MutableState<JSONObject?>) {
    SmParticipants_lambda_59(deletion, null)
}

@Composable
fun SmParticipants_lambda_130_lambda_125(
    scope: CoroutineScope,
    action: suspend (String, JSONObject, JSONObject?) -> Unit,
    p: JSONObject,
    busy: MutableState<Boolean>,
    deletion: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    TextButton(
        onClick = { ->
            SmParticipants_work(
                scope,
                busy,
                error,
            ) {
                // Removes the participant, then closes the confirmation dialog
                action("delete", p, null)
                SmParticipants_lambda_59(deletion, null)
            }
            Unit
        },
        content = { Text(text = "Remove") },
        enabled = !SmParticipants_lambda_35(busy),
        shape = RoundedCornerShape(8.dp),
    )
}

@Composable
fun SmParticipants_lambda_130_lambda_128(deletion: MutableState<JSONObject?>) {
    // Cancel has no busy check, so it can close the dialog during a removal.
    TextButton(
        onClick = { ->
            SmParticipants_lambda_59(deletion, null)
            Unit
        },
        content = { Text(text = "Cancel") },
        shape = RoundedCornerShape(8.dp),
    )
}

@Composable
fun SmParticipants_lambda_130_lambda_129(p: JSONObject) {
    // A missing name gives org.json's empty string, so the sentence still reads.
    Text(text = "Remove " + p.optString("name") + " and their related entries from this batch?")
}
