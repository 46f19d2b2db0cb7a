/*
 * Builds the participant form from JSON rules and shows a summary of saved participants. Each rule
 * becomes a photo-picker button, a choice list drawn from the options object, or a text field. All
 * of these read and write the same shared state: the values map, the editing record, the attached
 * photo and the form key counter. Saving hands that state to saveParticipantBlock and runs the
 * result through work, while resetting clears it and advances the counter.
 */
package org.obvivio.field

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Composables for one participant form field and the saved-participants summary card,
// plus the save and reset actions of the participant form.
@Composable
private fun ParticipantField(
    labels: Map<String, String>,
    options: JSONObject,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    enabled: Boolean,
    values: SnapshotStateMap<String, String>,
    firstTextKey: String,
    editorFocus: FocusRequester,
    photo: MutableState<JSONObject?>,
    editing: MutableState<JSONObject?>,
    rule: JSONObject,
) {
    // getString throws a JSONException if the rule has no "key", while a missing isMandatory reads
    // as false.
    val key = rule.getString("key")
    val requirement = rule.optBoolean("isMandatory")
    val label = labels[key] ?: key
    // Only idType and occupation map to differently named option arrays; every other key looks up
    // an array under its own name.
    val choiceKey = when (key) {
        "idType" -> "idTypes"
        "occupation" -> "occupations"
        else -> key
    }
    val choices = options.optJSONArray(choiceKey)
    // Photo keys are checked before options, so these fields always render as a button even if
    // options holds an array for them.
    if (key in listOf("photoUploadId", "photoPath")) {
        FieldOutlinedButton(
            onClick = { picker.launch(arrayOf("image/*")) },
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
        ) {
            Icon(Icons.Outlined.PhotoCamera, null)
            // The label changes once a photo object is stored, and it changes back to the rule
            // label when photo is cleared.
            Text(if (photo.value == null) label else "Photo attached · replace", fontSize = 17.sp)
            if (requirement) Text(" *", color = Color.Red)
        }
        return
    }
    if (choices != null) {
        // Each option string serves as both stored value and shown text, and an unset value shows
        // as an empty selection.
        SmChoice(label, (0 until choices.length()).map { choices.getString(it) to choices.getString(it) }, values[key].orEmpty(), enabled, requirement, true) { values[key] = it }
        return
    }
    val edited = editing.value
    // An existing participant keeps its stored ID when the field is left empty
    val displayLabel = when {
        // participantId is preferred and falls back to id, then to 0. For example, editing
        // {"id":7} gives optInt("participantId", 7) = 7, which is greater than 0, so the hint is
        // shown; a null editing record gives 0 and the normal label.
        key == "idNumber" && (edited?.optInt("participantId", editing.value?.optInt("id") ?: 0) ?: 0) > 0 -> "Leave blank to retain ID"
        else -> label
    }
    // A numeric keyboard only changes input entry; the value is still stored as a string.
    val keyboardType = if (key in listOf("age", "mobile")) KeyboardType.Number else KeyboardType.Text
    SmParticipantField(
        value = values[key].orEmpty(),
        onValueChange = { values[key] = it },
        label = displayLabel,
        icon = participantIcon(key),
        required = requirement,
        enabled = enabled,
        singleLine = key != "address",
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = if (key == firstTextKey) Modifier.focusRequester(editorFocus) else Modifier,
        capitalizeWords = key in setOf("name", "fatherName", "address", "occupation", "category", "participantCategory"),
    )
}

@Composable
private fun ColumnScope.participantsSummary(
    people: List<JSONObject>,
    registrations: List<JSONObject>,
    query: MutableState<String>,
    filter: MutableState<String>,
) {
    // The counts come straight from the list sizes, whatever the current search or filter is.
    Text("Saved · ${people.size} participants · ${registrations.size} registrations", fontWeight = FontWeight.Bold)
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Search name, guardian, ID, phone") },
        placeholder = { Text("Search participants") },
    )
    SmChoice("Registration Status", listOf("all" to "All participants", "registered" to "Registered", "none" to "Not registered"), filter.value) { filter.value = it }
    // Restores the defaults: an empty query and the "all" filter.
    TextButton(onClick = { query.value = ""; filter.value = "all" }, shape = RoundedCornerShape(8.dp)) { Text("Clear filters") }
}

private fun saveParticipantClick(
    values: SnapshotStateMap<String, String>,
    rules: List<JSONObject>,
    save: (JSONObject, List<JSONObject>, List<String>, JSONObject?) -> JSONObject,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    editing: MutableState<JSONObject?>,
    labels: Map<String, String>,
    photo: MutableState<JSONObject?>,
    formKey: MutableIntState,
    query: MutableState<String>,
    filter: MutableState<String>,
    savedParticipant: MutableState<JSONObject?>,
    savedSequence: MutableIntState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) = work(scope, busy, error, saveParticipantBlock(values, rules, save, focusManager, keyboard, editing, labels, photo, formKey, query, filter, savedParticipant, savedSequence))

/**
 * Clears the editing record, the values and the photo, then raises formKey by one, for example 3
 * to 4, so every reset produces a new key value.
 */
private fun resetParticipant(values: SnapshotStateMap<String, String>, editing: MutableState<JSONObject?>, photo: MutableState<JSONObject?>, formKey: MutableIntState) {
    editing.value = null
    values.clear()
    photo.value = null
    formKey.intValue = formKey.intValue + 1
}
