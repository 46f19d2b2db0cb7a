/*
 * Builds the participant form from the server detail JSON and an optional local draft, then lists
 * the existing participants below it. The record being edited lives in editing, where null means a
 * new participant. The field values, attachment and delete-dialog flag are keyed on that record,
 * so loading a different one rebuilds them. Field layout comes from the detail's fieldRules, or
 * from a default built from labels. Saving and deleting go out through the save and delete
 * callbacks. Picking a card hands editing and formStart to editParticipant.
 */
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.obvivio.field.data.FieldRecord
import org.json.JSONArray
import org.json.JSONObject

// Participant entry form: the editable fields, the attachment picker, the save and delete
// actions, and the list of existing participants with their search filter.
@Composable
fun ParticipantEntry(
    activity: Activity,
    detail: JSONObject,
    people: List<JSONObject>,
    draft: FieldRecord?,
    busy: Boolean,
    save: (JSONObject, String, String?) -> Unit,
    delete: (JSONObject) -> Unit,
) {
    val formStart = remember { BringIntoViewRequester() }
    // Keyed on detail and the draft id, so a new detail or a different draft resets the form. A
    // draft starts as its payload with localId set to the draft's id.
    val editing = remember(detail, draft?.id) { mutableStateOf(draft?.let { JSONObject(it.payload).put("localId", it.id) }) }
    val query = remember { mutableStateOf("") }
    val current = editing.value
    // Rebuilt whenever editing.value is replaced, so edits to the previous record are dropped.
    // Non-string flat values are stored as their optString text.
    val values = remember(current) {
        mutableStateMapOf<String, String>().also { map ->
            // Only flat fields are editable; nested objects and arrays are left out.
            current?.keys()?.forEach { key ->
                if (current.opt(key) !is JSONObject && current.opt(key) !is JSONArray) map[key] = current.optString(key)
            }
        }
    }
    // Only the first entry of the record's attachments array is kept.
    val attachment = remember(current) { mutableStateOf(current?.optJSONArray("attachments")?.optJSONObject(0)) }
    val error = remember { mutableStateOf("") }
    val importing = remember { mutableStateOf(false) }
    // Keyed on the record, so the confirm dialog closes when another record is loaded.
    val deleteConfirm = remember(current) { mutableStateOf(false) }
    // Matches the edited record to its server row by comparing number(..., "id", "participantId")
    // on both. The result stays null for a new participant or when no row matches.
    val serverCurrent = rows(detail, "participants").firstOrNull {
        current != null && number(it, "id", "participantId") == number(current, "id", "participantId")
    }
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        onPhotoPicked(scope, { value -> importing.value = value }, activity, it, { value -> attachment.value = value }, { value -> error.value = value })
    }
    val labels = mapOf(
        "name" to "Name", "fatherName" to "Father / Husband", "mobile" to "Mobile", "age" to "Age",
        "gender" to "Gender", "category" to "Category", "occupation" to "Occupation",
        "idType" to "ID type", "idNumber" to "ID number", "address" to "Address",
        "participantCategory" to "Work category", "handicappedStatus" to "Divyang",
    )
    // Without server rules, every labelled key is visible and only name is mandatory. The photo
    // keys are not among them, so the attachment button below does not appear.
    val rules = rows(detail, "fieldRules").ifEmpty {
        labels.keys.map { key ->
            JSONObject().put("key", key).put("isVisible", true).put("isMandatory", key == "name")
        }
    }
    Text(text = if (current == null) "New participant" else "Edit participant", modifier = Modifier.bringIntoViewRequester(formStart), fontWeight = FontWeight.Bold)
    // Photo keys are dropped here because the attachment button handles them, not a text field.
    val loaded = rules.filter { it.optBoolean("isVisible", true) && it.getString("key") !in listOf("photoPath", "photoUploadId") }
    loaded.filter { it.getString("key") in listOf("name", "address") }.forEach { entryField(labels, detail, values, busy, editing.value, it) }
    // Name and address take the full width, and the other fields go two per row. For example, the
    // ten default non-name, non-address keys give five full rows.
    loaded.filter { it.getString("key") !in listOf("name", "address") }.chunked(2).forEach { row ->
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { rule -> Column(Modifier.weight(1f)) { entryField(labels, detail, values, busy, editing.value, rule) } }
            // With an odd count, the last field is paired with an empty weighted spacer, so it
            // stays half width.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    if (rules.any { it.optBoolean("isVisible", true) && it.optString("key") in listOf("photoPath", "photoUploadId") }) {
        FieldOutlinedButton(onClick = { launchPhotoPicker(picker) }, enabled = !importing.value && !busy) {
            attachButtonContent(attachment.value)
        }
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        FieldButton(onClick = { saveParticipant(values, rules, save, serverCurrent, editing.value, { value -> editing.value = value }, attachment.value, { value -> attachment.value = value }, labels, { value -> error.value = value }) }, enabled = !busy && !importing.value) { saveLabel() }
        // Delete is offered only for a record with a positive id. For a new form, current is null
        // and the 0 fallback hides the icon.
        if ((current?.let { number(it, "id", "participantId") } ?: 0) > 0) {
            IconButton(onClick = { deleteConfirm.value = true }, enabled = !busy) { deleteIcon() }
        }
        TextButton(onClick = { resetParticipantEntry(values, editing, attachment) }) { resetLabel() }
    }
    if (deleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = false },
            confirmButton = { DeleteButton(editing, serverCurrent, delete, deleteConfirm, values, attachment) },
            dismissButton = { CancelButton(deleteConfirm) },
            title = { deleteDialogTitle() }, text = { DeleteConfirmText(editing) },
        )
    }
    HorizontalDivider()
    Text("Participants · ${people.size}", fontWeight = FontWeight.Bold)
    val searchText = query.value
    OutlinedTextField(
        value = searchText, onValueChange = { query.value = it }, modifier = Modifier.fillMaxWidth(),
        placeholder = { searchPlaceholder() }, leadingIcon = { searchIcon() }, singleLine = true,
    )
    // Case-insensitive substring match on name, mobile or idNumberMasked. A blank query shows
    // everyone.
    people.filter { searchText.isBlank() || listOf("name", "mobile", "idNumberMasked").any { key -> btext(it, key).contains(searchText, true) } }.forEach {
        // Cards can be picked only when not busy. formStart is the requester attached to the form
        // heading.
        CompactParticipantCard(it, !busy, { editParticipant(it, scope, editing, formStart) })
    }
}
