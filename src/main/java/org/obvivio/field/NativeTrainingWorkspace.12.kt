/*
 * Builds the participant entry form for a training workspace, then validates and saves what was
 * entered. Form values live in a shared SnapshotStateMap keyed by rule keys, which both entryField
 * and saveParticipant read and write. entryField draws one rule either as a choice list, when the
 * detail has options for it, or as a text field. Photo picking passes the chosen uri to
 * importImage in a coroutine, and the result comes back only through the callbacks.
 * saveParticipant checks the mandatory rules, hands the payload to onSave, and resets the editing
 * state, the values and the attachment only after that succeeds.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal fun launchPhotoPicker(picker: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // Only JPEG and PNG MIME types are offered, and the chosen uri arrives as a nullable Uri.
    picker.launch(arrayOf("image/jpeg", "image/png"))
}

internal fun onPhotoPicked(
    scope: CoroutineScope,
    setImporting: (Boolean) -> Unit,
    activity: Activity?,
    uri: Uri?,
    setAttachment: (JSONObject?) -> Unit,
    setError: (String) -> Unit,
) {
    // A null uri starts no import, so the current attachment and error state stay unchanged.
    if (uri != null) {
        // The import runs asynchronously, and its outcome reaches the form only through
        // setImporting, setAttachment and setError.
        scope.launch { importImage(setImporting, activity, uri, setAttachment, setError) }
    }
}

@Composable
internal fun entryField(
    labels: Map<String, String>,
    detail: JSONObject,
    values: SnapshotStateMap<String, String>,
    busy: Boolean,
    editing: JSONObject?,
    rule: JSONObject,
) {
    val key = rule.getString("key")
    // Photo fields are handled by the attach button, not as form fields.
    if (key == "photoPath" || key == "photoUploadId") {
        return
    }
    // Mandatory fields get " *" appended, and a key with no label falls back to the raw key, so a
    // mandatory key "name" with no label shows "name *".
    val suffix = if (rule.optBoolean("isMandatory")) " *" else ""
    val label = (labels[key] ?: key) + suffix
    // Options for idType and occupation are stored under plural keys, and every other key looks up
    // options under its own name.
    val optionKey = when (key) {
        "idType" -> "idTypes"
        "occupation" -> "occupations"
        else -> key
    }
    val options = detail.optJSONObject("options")?.optJSONArray(optionKey)
    if (options != null && options.length() > 0) {
        // Each option string serves as both the stored value and the displayed text.
        val choices = (0 until options.length()).map { options.getString(it) to options.getString(it) }
        SmChoice(
            label,
            choices,
            values[key].orEmpty(),
            enabled = !busy,
            select = remember(values, key) { { value: String -> values[key] = value } },
        )
    } else {
        OutlinedTextField(
            value = values[key].orEmpty(),
            // Free text input is capped at 2,000 characters.
            onValueChange = remember(values, key) { { value: String -> if (value.length <= 2_000) values[key] = value } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            singleLine = key != "address",
            textStyle = TextStyle(fontSize = 14.sp),
            label = { Text(label, fontSize = 12.sp, maxLines = 1) },
            placeholder = {
                if (key == "idNumber" && (editing?.number("id", "participantId") ?: 0) > 0) {
                    Text("Keep existing ID", fontSize = 11.sp)
                }
            },
            leadingIcon = { Icon(participantIcon(key), null, Modifier.size(18.dp)) },
        )
    }
}

@Composable
internal fun RowScope.attachButtonContent(attachment: JSONObject?) {
    Icon(Icons.Outlined.PhotoCamera, null)
    Text(if (attachment == null) " Attach photo" else " Photo saved locally")
}

internal fun saveParticipant(
    values: SnapshotStateMap<String, String>,
    rules: List<JSONObject>,
    onSave: (JSONObject, String, String?) -> Unit,
    next: JSONObject?,
    editing: JSONObject?,
    setEditing: (JSONObject?) -> Unit,
    attachment: JSONObject?,
    setAttachment: (JSONObject?) -> Unit,
    labels: Map<String, String>,
    setError: (String) -> Unit,
) {
    // A failed require throws with its message, which is caught below and shown through setError
    // while the form keeps its values.
    try {
        val name = values["name"].orEmpty()
        require(name.isNotBlank()) { "Enter the participant name." }
        val payload = JSONObject()
        // Every map entry is copied trimmed, including keys that no rule lists.
        values.forEach { (key, value) -> payload.put(key, value.trim()) }
        // A new participant gets 0 here, and an edited one keeps its id.
        payload.put("participantId", editing?.number("id", "participantId") ?: 0)
        attachment?.let { payload.put("attachments", JSONArray().put(it)) }
        // Hidden rules are skipped even when they are mandatory, and isVisible counts as true when
        // it is absent.
        rules.filter { it.optBoolean("isVisible", true) && it.optBoolean("isMandatory") }.forEach { rule ->
            val key = rule.getString("key")
            // A required photo is satisfied by a new attachment or one already stored on the participant.
            if (key == "photoPath" || key == "photoUploadId") {
                require(attachment != null || !editing?.label("photoPath", "photoUrl").isNullOrBlank()) {
                    "Attach the required participant photo."
                }
                return@forEach
            }
            val missing =
                if (key == "idNumber" && (editing?.number("id", "participantId") ?: 0) != 0) {
                    false
                } else {
                    values[key].orEmpty().isBlank()
                }
            require(!missing) { "${labels[key] ?: key} is required." }
        }
        // The revision comes from next first, then from editing, and is otherwise empty; localId
        // is passed only when it is non-blank, so a new entry gets null.
        onSave(payload, next?.optString("serverRevision") ?: editing?.optString("serverRevision").orEmpty(), editing?.optString("localId")?.takeIf(String::isNotBlank))
        setEditing(null)
        // Clearing runs after onSave, so if onSave throws, the entered values survive.
        values.clear()
        setAttachment(null)
    } catch (e: Exception) {
        setError(e.message.orEmpty())
    }
}

// Opens the delete confirmation.
private fun confirmDelete(setDeleteConfirm: (Boolean) -> Unit) {
    setDeleteConfirm(true)
}
