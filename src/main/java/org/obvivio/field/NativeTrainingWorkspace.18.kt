/*
 * Renders an evidence form that selects an evidence type, attaches one photo or video from the
 * camera or a document picker, takes length-capped notes, and passes a JSON payload to the
 * caller's save callback. A draft's payload seeds the remembered form state, which is keyed on the
 * draft id, so switching drafts resets the form. When a preview database is given, attendance
 * sheet cards are drawn below the form. For EPEP, a two-column grid also merges server evidence
 * with local records. Otherwise, server evidence is listed as read-only badges or text lines.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Evidence capture, import, notes and the attached media preview.
@Composable
fun EvidenceEntry(
    activity: Activity,
    detail: JSONObject,
    programme: Programme,
    draft: FieldRecord?,
    busy: Boolean,
    sheetOnly: Boolean = false,
    previewDb: FieldDatabase? = null,
    previewOwner: String = "",
    previewRecords: List<FieldRecord> = emptyList(),
    downloadedAt: Long = 0,
    save: (JSONObject) -> Unit,
) {
    val existing = draft?.let { JSONObject(it.payload) }
    // Sheet-only mode forces "SignedAttendance". Otherwise the draft's evidenceType is used,
    // falling back to "Photo" when there is no draft or the stored type is blank.
    var kind by remember(sheetOnly, draft?.id) {
        mutableStateOf(
            if (sheetOnly) "SignedAttendance"
            else existing?.optString("evidenceType")?.ifBlank { "Photo" } ?: "Photo",
        )
    }
    // Only the draft's first attachment is restored, because the form holds at most one file at a
    // time.
    var file by remember(draft?.id) { mutableStateOf<JSONObject?>(existing?.optJSONArray("attachments")?.optJSONObject(0)) }
    // Unlike the fields above, error and importing have no remember key, so they carry over when
    // the draft changes.
    var error by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    var notes by remember(draft?.id) { mutableStateOf(existing?.optString("notes").orEmpty()) }
    val scope = rememberCoroutineScope()
    // The capture path is created once per composition and reused for every capture, so a retake
    // writes to the same file. The camera directory is created before the path is handed to the
    // camera.
    val cameraFile = remember {
        File(activity.cacheDir, "camera").apply { mkdirs() }
            .let { File(it, "bocw-${UUID.randomUUID()}.jpg") }
    }
    // TakePicture writes into the Uri passed at launch. A cancelled capture leaves any previously
    // attached file in place.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            importing = true
            scope.launch {
                // The capture is copied into the attachment store, which names its bytes for the upload.
                runCatching { withContext(Dispatchers.IO) { importCameraFile(activity, cameraFile) } }
                    .onSuccess { file = it; error = "" }.onFailure { error = it.message.orEmpty() }
                importing = false
            }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // importing is raised before the coroutine runs and cleared at its end, disabling the
            // chips and buttons while it is set.
            importing = true
            scope.launch {
                // A missing MIME type becomes an empty string and counts as non-video. Kind is
                // only ever switched toward "Video" here, never back.
                val video = activity.contentResolver.getType(uri).orEmpty().startsWith("video/")
                if (video) kind = "Video"
                runCatching { withContext(Dispatchers.IO) { FieldAttachmentStore(activity).import(uri, kind, null) } }
                    .onSuccess { file = it; error = "" }.onFailure { error = it.message.orEmpty() }
                importing = false
            }
        }
    }
    // In sheet-only mode the type chips and the requirement line are hidden, so the type stays
    // fixed.
    if (!sheetOnly) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            listOf("Photo", "Video", "SignedAttendance").forEach { option ->
                FilterChip(
                    selected = kind == option,
                    onClick = { kind = option; file = null },
                    enabled = !busy && !importing,
                    label = { Text(option) },
                )
            }
        }
        // "mediaRequirements" wins over "requirements". optInt yields 0 for a missing count, so an
        // empty object shows "0 photos · 0 videos".
        val requirements = detail.optJSONObject("mediaRequirements") ?: detail.optJSONObject("requirements")
        if (requirements != null) {
            Text(
                "Required: ${requirements.optInt("photos")} photos · ${requirements.optInt("videos")} videos",
                color = Teal,
                fontSize = 12.sp,
            )
        }
    }
    // Any MIME type is accepted here; photo versus video is decided in the picker callback.
    FieldOutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, enabled = !busy && !importing) { Text("Choose file") }
    // The camera is offered only for UPBOCW while the type is Photo.
    if (programme == Programme.UPBOCW && kind == "Photo") {
        FieldOutlinedButton(
            onClick = {
                runCatching { cameraLauncher.launch(FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", cameraFile)) }
                    .onFailure { error = it.message.orEmpty() }
            },
            enabled = !busy && !importing,
        ) {
            Icon(Icons.Outlined.Photo, null)
        }
    }
    if (importing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    if (kind == "Video" && programme == Programme.SM) {
        Text("SM videos must be no longer than 60 seconds.", color = Teal, fontSize = 12.sp)
    }
    val maxNotes = if (programme == Programme.UPBOCW) 200 else 1000
    OutlinedTextField(
        value = notes,
        onValueChange = { if (it.length <= maxNotes) notes = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Notes") },
        supportingText = { Text("${notes.length}/$maxNotes") },
    )
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    FieldButton(
        onClick = {
            save(
                JSONObject()
                    .put("evidenceType", kind)
                    .put("attachments", JSONArray().put(file))
                    .put("notes", notes),
            )
        },
        enabled = file != null && !busy && !importing && notes.length <= maxNotes,
    ) {
        Text("Save $kind")
    }
    // Attendance sheet cards appear for every programme whenever a preview database is supplied.
    if (previewDb != null) {
        attendanceSheetRows(detail, previewRecords).forEach { row ->
            AttendanceSheetCard(activity, previewDb, previewOwner, programme, row)
        }
    }
    if (programme == Programme.EPEP && previewDb != null) {
        // The pending, unsaved file is previewed only when the current type is Photo or Video.
        file?.takeIf { kind in listOf("Photo", "Video") }?.let { selected ->
            BocwMediaPreview(
                activity,
                previewDb,
                previewOwner,
                JSONObject().put("evidenceType", kind).put("attachments", JSONArray().put(selected)),
                programme,
            )
        }
        // A local record is kept if it is unsynced, or if it was acknowledged after the server
        // snapshot was downloaded. With downloadedAt 1000, a synced record acknowledged at 1500
        // stays local, while one acknowledged at 900 is left to the server rows.
        val localEvidence = previewRecords.filter {
            it.kind == RecordKind.EVIDENCE &&
                (it.state != DeliveryState.SYNCED || it.acknowledgedAt > downloadedAt)
        }
        // Server rows whose id matches a local record's serverId are skipped to avoid duplicates.
        // Each kept row is copied through toString so detail is not mutated, prefers previewPath
        // over path, and is marked Synced; local records follow the server rows.
        val serverEvidence = rows(detail, "evidence")
            .filter { row -> localEvidence.none { it.serverId == row.optString("id") } }
            .map { row ->
                JSONObject(row.toString()).put("evidenceType", row.optString("type"))
                    .put("path", btext(row, "previewPath").ifBlank { btext(row, "path") })
                    .put("deliveryState", "Synced")
            } +
            localEvidence.map { record -> JSONObject(record.payload).put("deliveryState", record.state.title) }
        // Signed attendance is left out because it is shown by the sheet cards above. The
        // remaining items are paired into rows, so five items give rows of 2, 2 and 1.
        serverEvidence
            .filter { btext(it, "evidenceType") != "SignedAttendance" }
            .chunked(2)
            .forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { media ->
                        Column(modifier = Modifier.weight(1f)) {
                            // Any type other than Photo or Video falls through to the generic
                            // document icon.
                            if (btext(media, "evidenceType") in listOf("Photo", "Video")) {
                                BocwMediaPreview(activity, previewDb, previewOwner, media, programme)
                            } else {
                                Icon(
                                    Icons.Outlined.Description,
                                    "Signed attendance",
                                    Modifier.size(40.dp),
                                    tint = Teal,
                                )
                            }
                            CompactMeta(
                                if (btext(media, "evidenceType") == "Video") Icons.Outlined.Videocam else Icons.Outlined.Photo,
                                btext(media, "evidenceType"),
                            )
                            CompactMeta(Icons.Outlined.Sync, btext(media, "deliveryState"))
                        }
                    }
                    // A spacer fills the empty half of a lone last item's row, so the item keeps
                    // half width instead of stretching.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
    } else {
        // The previewDb == null check means a non-EPEP form with a preview database lists nothing
        // here. Sheet-only mode keeps only rows whose evidenceType is SignedAttendance.
        rows(detail, "evidence").filter { previewDb == null && (!sheetOnly || btext(it, "evidenceType") == "SignedAttendance") }.forEach {
            if (programme == Programme.UPBOCW) {
                // UPBOCW shows a synced badge and relabels signed attendance as "Attendance
                // sheet"; other types keep their own label.
                BocwBadge(
                    if (label(it, "type", "evidenceType") == "SignedAttendance") {
                        "Attendance sheet · Synced"
                    } else {
                        "${label(it, "type", "evidenceType")} · Synced"
                    },
                    BocwGreen,
                    Icons.Outlined.CloudDone,
                )
                if (btext(it, "notes").isNotBlank()) Text(btext(it, "notes"), fontSize = 12.sp)
            } else {
                // Other programmes get a single plain line per server row, without notes.
                Text("${label(it, "type", "evidenceType")} · saved on server", color = Teal, fontSize = 12.sp)
            }
        }
    }
}
