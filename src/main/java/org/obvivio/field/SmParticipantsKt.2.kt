/*
 * Builds the participant add or edit form inside a Compose column: a heading, the participant
 * fields in a fixed order, and Save and Reset buttons. Field values, the chosen photo and the
 * participant being edited live in caller-owned state (values, photo, editing), which every
 * participantField call receives. The field block is wrapped in key(formKey), so a new formKey
 * value discards and recreates every field composable with fresh internal state. Saving goes
 * through saveParticipant with the supplied save function, coroutine scope, and busy and error
 * state.
 */
package org.obvivio.field

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun ColumnScope.participantEditor(
    editorAnchor: BringIntoViewRequester,
    rules: List<JSONObject>,
    values: SnapshotStateMap<String, String>,
    photo: MutableState<String?>,
    editing: MutableState<JSONObject?>,
    options: JSONObject,
    labels: Map<String, String>,
    enabled: Boolean,
    firstTextKey: String?,
    editorFocus: FocusRequester,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    scope: CoroutineScope,
    save: suspend (JSONObject, String?, JSONObject?) -> Unit,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    formKey: MutableIntState,
    query: MutableState<String>,
    filter: MutableState<String?>,
    savedParticipant: MutableState<String?>,
    savedSequence: MutableIntState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Keys listed here are never paired with a neighbour, so each of them always gets a line of
    // its own in the loop below.
    val hiddenParticipantKeys = listOf("name", "address", "photoUploadId", "photoPath")
    // This is the display order for known keys. A rule whose key is not listed gets indexOf -1, so
    // it sorts ahead of every listed key.
    val participantOrder = listOf(
        "name", "address", "fatherName", "mobile", "gender", "age",
        "category", "participantCategory", "occupation", "handicappedStatus", "idType", "idNumber",
        "photoUploadId", "photoPath",
    )
    // A null editing value means a new participant is being added.
    Text(
        if (editing.value == null) "Add participant" else "Edit participant",
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        modifier = Modifier.bringIntoViewRequester(editorAnchor),
    )
    key(formKey.intValue) {
        // sortedBy is stable, so rules with equal indices keep their incoming order. For example,
        // keys age, name and remarks come out as remarks (-1), name (0), age (5).
        val orderedRules = rules.sortedBy { participantOrder.indexOf(it.optString("key")) }
        var i = 0
        // i advances by 2 after a pair and by 1 otherwise, so each rule is drawn exactly once. For
        // example, mobile, gender and age give a row holding mobile and gender, and then age alone
        // because it has no next rule.
        while (i < orderedRules.size) {
            val rule = orderedRules[i]
            val next = orderedRules.getOrNull(i + 1)
            // Two adjacent ordinary fields share a row; name, address and photo fields take a full line.
            if (rule.optString("key") !in hiddenParticipantKeys && next != null && next.optString("key") !in hiddenParticipantKeys) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Equal weights split the row width evenly between the two fields.
                    Column(Modifier.weight(1f)) {
                        participantField(labels, options, picker, enabled, values, firstTextKey, editorFocus, photo, editing, rule)
                    }
                    Column(Modifier.weight(1f)) {
                        participantField(labels, options, picker, enabled, values, firstTextKey, editorFocus, photo, editing, next)
                    }
                }
                i += 2
            } else {
                participantField(labels, options, picker, enabled, values, firstTextKey, editorFocus, photo, editing, rule)
                i++
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        FieldButton(
            { saveParticipant(values, rules, save, focusManager, keyboard, editing, labels, photo, formKey, query, filter, savedParticipant, savedSequence, scope, busy, error) },
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
        ) { SmParticipantsSaveButtonLabel() }
        // Reset depends only on busy, not on enabled, so it can be pressed whenever busy is false.
        FieldOutlinedButton(
            { resetParticipantEditor(values, editing, photo, formKey) },
            enabled = !busy.value,
            shape = RoundedCornerShape(8.dp),
        ) { SmParticipantsResetButtonLabel() }
    }
}
