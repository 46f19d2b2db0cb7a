/*
 * Compose controls for attaching one piece of evidence (a photo, a video or a signed attendance
 * sheet) to a record, plus a panel that sets an offline draft beside the current server record.
 * All state lives in MutableState holders that the caller passes in. The kind selector, the
 * picker, the camera and the save button all read and write the same kind and file holders.
 * Launcher results go through cameraResult and pickerResult, which start the import coroutines
 * that fill the file holder. saveEvidence then wraps the selected file with the kind and notes,
 * hands the result to the caller and clears the selection.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * These one-line accessors only read or write .value, and writes from click handlers trigger
 * recomposition of every composable here that reads the same holder.
 */
internal fun readKind(kind: MutableState<String>): String = kind.value

private fun writeKind(kind: MutableState<String>, value: String) {
    kind.value = value
}

private fun readFile(file: MutableState<JSONObject?>): JSONObject? = file.value

internal fun writeFile(file: MutableState<JSONObject?>, value: JSONObject?) {
    file.value = value
}

private fun readError(error: MutableState<String?>): String? = error.value

internal fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun readImporting(importing: MutableState<Boolean>): Boolean = importing.value

internal fun writeImporting(importing: MutableState<Boolean>, value: Boolean) {
    importing.value = value
}

private fun readNotes(notes: MutableState<String>): String = notes.value

private fun writeNotes(notes: MutableState<String>, value: String) {
    notes.value = value
}

/**
 * Runs as the camera launcher's result callback; when ok is false nothing happens, so the previous
 * file and error stay as they were. On success, evidenceCameraImport runs in a coroutine on scope
 * rather than inside the callback.
 */
internal fun cameraResult(
    scope: CoroutineScope,
    cameraFile: File,
    importing: MutableState<Boolean>,
    activity: Activity,
    file: MutableState<JSONObject?>,
    error: MutableState<String?>,
    ok: Boolean
) {
    if (ok) {
        scope.launch {
            evidenceCameraImport(cameraFile, importing, activity, file, error)
        }
    }
}

/**
 * A null uri means the picker returned no document, which is ignored; otherwise evidencePickerFlow
 * runs in a coroutine on scope with the current programme and kind.
 */
internal fun pickerResult(
    scope: CoroutineScope,
    importing: MutableState<Boolean>,
    activity: Activity,
    programme: Programme,
    kind: MutableState<String>,
    file: MutableState<JSONObject?>,
    error: MutableState<String?>,
    uri: Uri?
) {
    if (uri != null) {
        scope.launch {
            evidencePickerFlow(importing, activity, uri, programme, kind, file, error)
        }
    }
}

/**
 * Offers three fixed kinds and highlights the one equal to kind. A click also clears file, so a
 * file chosen under one kind is never saved under another.
 */
@Composable
internal fun EvidenceKindSelector(kind: MutableState<String>, file: MutableState<JSONObject?>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("Photo", "Video", "SignedAttendance").forEach { value ->
            OutlinedButton(
                onClick = {
                    writeKind(kind, value)
                    writeFile(file, null)
                },
                modifier = Modifier.weight(1f),
                colors = if (readKind(kind) == value) {
                    ButtonDefaults.outlinedButtonColors(containerColor = WarmSurface, contentColor = NeebleBlue)
                } else {
                    ButtonDefaults.outlinedButtonColors()
                }
            ) {
                // Only SignedAttendance gets a shorter label; the other kinds show their raw
                // value.
                Text(if (value == "SignedAttendance") "Signed sheet" else value, fontSize = 11.sp)
            }
        }
    }
}

@Composable
internal fun EvidencePickerButton(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    kind: MutableState<String>,
    file: MutableState<JSONObject?>
) {
    // MIME filters follow the kind: Video gives mp4 or webm, SignedAttendance gives pdf, jpeg or
    // png, and any other kind (Photo) gives jpeg or png.
    OutlinedButton(
        onClick = {
            picker.launch(
                if (readKind(kind) == "Video") arrayOf("video/mp4", "video/webm")
                else if (readKind(kind) == "SignedAttendance") arrayOf("application/pdf", "image/jpeg", "image/png")
                else arrayOf("image/jpeg", "image/png")
            )
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp)
    ) {
        Icon(
            if (readKind(kind) == "SignedAttendance") Icons.Outlined.UploadFile else if (readKind(kind) == "Video") Icons.Outlined.Videocam else Icons.Outlined.PhotoCamera,
            contentDescription = null
        )
        Spacer(Modifier.width(6.dp))
        // Once a file is selected its "name" field replaces the prompt; for example, kind "Video"
        // with no file reads "Choose Video file".
        Text(readFile(file)?.optString("name") ?: (if (readKind(kind) == "SignedAttendance") "Choose attendance sheet" else "Choose ${readKind(kind)} file"))
    }
}

@Composable
internal fun EvidenceCameraButton(
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    activity: Activity,
    cameraFile: File,
    error: MutableState<String?>,
    file: MutableState<JSONObject?>
) {
    OutlinedButton(
        onClick = {
            runCatching {
                // The content URI for cameraFile uses the authority packageName + ".fileprovider".
                // Any exception from building the URI or launching the camera is caught and turned
                // into the permission message.
                camera.launch(FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", cameraFile))
            }.onFailure { writeError(error, "Allow camera access in App Permissions to take a photo.") }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        enabled = readFile(file)?.has("mediaId") != true
    ) {
        Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
        Text(" ${if (readFile(file)?.has("mediaId") == true) "Media saved" else "Take photo"}")
    }
}

@Composable
internal fun EvidenceNotesStatus(noteLimit: Int, notes: MutableState<String>) {
    OutlinedTextField(
        value = readNotes(notes),
        onValueChange = { writeNotes(notes, it.take(noteLimit)) },
        label = { Text("Optional notes") },
        modifier = Modifier.fillMaxWidth(),
        maxLines = 4,
        supportingText = { Text("${readNotes(notes).length}/$noteLimit") },
        shape = RoundedCornerShape(18.dp)
    )
}

/**
 * Does nothing when no file is selected. Otherwise it builds {evidenceType, notes, attachments:
 * [file]}, passes it to save, and then clears file so the save button disables. The notes are left
 * in place.
 */
internal fun saveEvidence(
    file: MutableState<JSONObject?>,
    save: (JSONObject) -> Unit,
    kind: MutableState<String>,
    notes: MutableState<String>
) {
    readFile(file)?.let { selected ->
        save(JSONObject().put("evidenceType", readKind(kind)).put("notes", readNotes(notes)).put("attachments", JSONArray().put(selected)))
        writeFile(file, null)
    }
}

@Composable
internal fun EvidenceSaveButton(
    file: MutableState<JSONObject?>,
    save: (JSONObject) -> Unit,
    kind: MutableState<String>,
    notes: MutableState<String>
) {
    Button(
        onClick = { saveEvidence(file, save, kind, notes) },
        modifier = Modifier.fillMaxWidth(),
        enabled = readFile(file) != null,
        shape = RoundedCornerShape(18.dp)
    ) {
        Icon(Icons.Outlined.Save, contentDescription = null)
        Text(if (readKind(kind) == "SignedAttendance") " Save attendance sheet" else " Save media")
    }
}

// Same person when the server ids match, otherwise when both carry the same non-blank local id.
internal fun samePerson(left: JSONObject, right: JSONObject?): Boolean {
    // An id of zero or less never counts as a match, so two new records without server ids fall
    // through to the localId test. For example, ids 12 and 12 match, while ids 0 and 0 with
    // localIds "a" and "a" match only through localId.
    return right != null && ((left.number("id", "participantId") > 0 && left.number("id", "participantId") == right.number("id", "participantId")) || (left.optString("localId").isNotBlank() && left.optString("localId") == right.optString("localId")))
}

@Composable
internal fun DraftComparison(draft: FieldRecord, detail: JSONObject) {
    val saved = JSONObject(draft.payload)
    // Falls back to the server id when the saved payload has no participant id.
    val participantId = saved.optInt("participantId").takeIf { it > 0 } ?: draft.serverId.toIntOrNull() ?: 0
    // Finds the server row by participant id in the list that fits the draft's kind. Attendance
    // falls back to the participants list when no attendance row exists, and any other kind
    // compares against the class object.
    val current = when (draft.kind) {
        RecordKind.PARTICIPANT, RecordKind.PARTICIPANT_DELETE -> detail.rows("participants").firstOrNull { it.number("id", "participantId") == participantId }
        RecordKind.FEEDBACK -> detail.rows("feedback").firstOrNull { it.optInt("participantId") == participantId }
        RecordKind.ATTENDANCE -> detail.rows("attendance").firstOrNull { it.optInt("participantId") == participantId }
            ?: detail.rows("participants").firstOrNull { it.number("id", "participantId") == participantId }
        else -> detail.optJSONObject("class")
    }
    // Both columns walk this same list in the same order, so matching fields line up row for row
    // whatever keys each object actually has.
    val keys = listOf(
        "name", "fatherName", "mobile", "gender", "age", "category", "occupation", "address",
        "attendance", "attendanceStatus", "notes", "comment", "date", "evidenceType", "capturedAt"
    )
    Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF5D9)) {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Server changed since this draft was saved",
                fontWeight = FontWeight.SemiBold,
                color = NeebleBlue
            )
            Text(
                "Compare the saved offline draft with the current server record before replacing or deleting it.",
                color = NeebleMuted,
                style = MaterialTheme.typography.bodySmall
            )
            // Two 252dp columns plus the 8dp gap need 512dp, which is wider than many phone
            // screens, so the row scrolls sideways instead of squeezing the columns.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Column(
                    Modifier
                        .width(252.dp)
                        .background(Color(0xFFEAF1F5), RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text("Saved offline draft", fontWeight = FontWeight.SemiBold, color = NeebleBlue)
                    // The draft is wrapped in a one-element JSONArray to match rowText's argument,
                    // and a null result shows "Not captured".
                    keys.forEach { key -> DetailLine(key.replace('_', ' '), rowText(key, JSONArray().put(saved)) ?: "Not captured") }
                }
                Column(
                    Modifier
                        .width(252.dp)
                        .background(Color(0xFFFDF0CE), RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text("Current server record", fontWeight = FontWeight.SemiBold, color = NeebleBlue)
                    // When no server row was found, every line reads "Not found on server" instead
                    // of calling rowText.
                    keys.forEach { key -> DetailLine(key.replace('_', ' '), current?.let { rowText(key, JSONArray().put(it)) } ?: "Not found on server") }
                }
            }
        }
    }
}
