/*
 * The BOCW and EPEP pieces of the training workspace's page body: cards, badges, the roster,
 * topics, attendance, the media gallery and the class actions, with the small participant,
 * feedback and file helpers its forms call.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind

/**
 * Builds the Compose pieces that the BOCW and EPEP training screens put together: a pill badge and
 * a titled card frame used by the rest, the batch and class cards, the roster and attendance list,
 * the topics card, the media gallery and the class action sections picked by a section name. Most
 * pieces read loose portal JSONObject rows through btext and label, trying more than one key. They
 * merge those rows with FieldRecord rows saved on this device, filtered by RecordKind and
 * DeliveryState, so unsent work shows as amber badges beside green synced ones. The buttons save
 * nothing themselves; each one passes a JSONObject or a RecordKind to a callback from the caller.
 * The plain helpers at the end copy picked or camera photos into FieldAttachmentStore, load an
 * attendance sheet's bytes and change small pieces of form state.
 */
@Composable
internal fun BocwBadge(text: String, colour: Color, icon: ImageVector? = null) {
    // The fill is the given colour at 12% alpha and contentColor is the full colour, so the icon
    // and the text take it. RoundedCornerShape(50) is a percentage, which gives a pill at any
    // width.
    Surface(shape = RoundedCornerShape(50), color = colour.copy(alpha = .12f), contentColor = colour) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // With no icon only the text is laid out, so the 4dp gap is not added.
            if (icon != null) Icon(icon, null, Modifier.size(14.dp))
            Text(text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
internal fun BocwCard(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    // The card spans the full width. Callers' children land in the Column below, so they get the
    // 14dp padding and 8dp spacing without setting them.
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The header icon is always tinted bocwGreen, whatever the caller passes.
                Icon(icon, null, tint = bocwGreen)
                Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
            content()
        }
    }
}

// A batch card, or a class card when isClass; count is the number of classes of a batch.
@Composable
internal fun BocwTrainingCard(row: JSONObject, isClass: Boolean, count: Int = 0, onClick: () -> Unit) {
    // A blank status shows the badge text "Assigned", but the colour is still taken from the raw
    // status string.
    val status = btext(row, "status")
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = bocwGreen.copy(alpha = .06f)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A class is titled by its day, and optInt gives 0 when the key is missing, so
                // that shows "Class 0". A batch uses label over the title and batchName keys.
                Text(
                    if (isClass) "Class ${row.optInt("day")}" else label(row, "title", "batchName"),
                    Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 17.sp,
                )
                // The badge sits after a weight(1f) title, so it stays at the right edge however
                // long the title is.
                BocwBadge(status.ifBlank { "Assigned" }, bocwStageColour(status))
            }
            // The start tries dateFrom, then startDate, then date, and the end tries dateTo, then
            // endDate. For example, startDate "A" with endDate "B" shows "A – B", and with no end
            // it shows just "A". An end with no start shows nothing, because the whole line
            // depends on the start.
            val from = btext(row, "dateFrom").ifBlank { btext(row, "startDate") }.ifBlank { btext(row, "date") }
            if (from.isNotBlank()) Text(from + btext(row, "dateTo").ifBlank { btext(row, "endDate") }.let { if (it.isBlank()) "" else " \u2013 $it" }, fontSize = 12.sp)
            if (btext(row, "venue").isNotBlank()) Text(btext(row, "venue"), fontSize = 12.sp)
            // Only batch cards show the class count. A caller that leaves count out gets "0
            // classes".
            if (!isClass) Text("$count classes", color = teal, fontSize = 12.sp)
        }
    }
}

/**
 * EPEP cards are drawn entirely by the BOCW card, so any change there shows on both.
 */
@Composable
internal fun EpepTrainingCard(row: JSONObject, isClass: Boolean, count: Int = 0, onClick: () -> Unit) =
    BocwTrainingCard(row, isClass, count, onClick)

// The roster, or its attendance when attendanceMode; both are filled by a portal import.
@Composable
internal fun BocwRoster(rows: List<JSONObject>, attendanceMode: Boolean, detail: JSONObject, localRows: List<FieldRecord>, enabled: Boolean, onImport: () -> Unit) {
    // The mode chooses which kind of saved import record gets a status badge below.
    val kind = if (attendanceMode) RecordKind.ATTENDANCE_IMPORT else RecordKind.PARTICIPANT_IMPORT
    // Only the roster title carries the row count. The attendance title is fixed.
    BocwCard(if (attendanceMode) "Attendance" else "Participants · ${rows.size}", if (attendanceMode) Icons.Outlined.FactCheck else Icons.Outlined.Groups) {
        FieldButton(onImport, enabled = enabled) { Text(if (attendanceMode) "Import attendance" else "Import participants") }
        // There is one badge per local import record of the chosen kind. It is green only when
        // SYNCED, and amber in every other state.
        localRows.filter { it.kind == kind }.forEach {
            BocwBadge("${it.kind.title} · ${it.state.title}", if (it.state == DeliveryState.SYNCED) bocwGreen else bocwAmber, Icons.Outlined.Sync)
        }
        // This same text is shown in attendance mode when the list is empty.
        if (rows.isEmpty()) Text("No participants in the downloaded list.", fontSize = 13.sp)
        rows.forEach { person ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label(person, "name", "participantName"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // In attendance mode a missing status reads "Not marked". In the roster the mobile
                // number is shown, and it may be blank.
                Text(
                    if (attendanceMode) btext(person, "attendanceStatus").ifBlank { "Not marked" } else btext(person, "mobile"),
                    color = teal, fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
internal fun BocwTopics(detail: JSONObject, record: FieldRecord?, readOnly: Boolean, save: (JSONObject) -> Unit) {
    // The readOnly flag and the save callback go to TopicEntry unchanged. The card only adds the
    // header.
    BocwCard("Topics taught", Icons.Outlined.MenuBook) {
        TopicEntry(detail, record, readOnly, save)
    }
}

@Composable
internal fun EpepAttendance(activity: Activity, db: FieldDatabase, owner: String, rows: List<JSONObject>, readOnly: Boolean, save: (JSONObject) -> Unit) {
    // The rows, readOnly and save are passed to AttendanceEntry under Programme.EPEP, with null as
    // its third argument.
    AttendanceEntry(rows, Programme.EPEP, null, readOnly, save)
}

// Media of the class: the evidence form, then each server photo or video with its delete action,
// then the media saved on this device since the download.
@Composable
internal fun BocwMediaGallery(
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    detail: JSONObject,
    localRows: List<FieldRecord>,
    downloadedAt: Long,
    draft: FieldRecord?,
    editable: Boolean,
    busy: Boolean,
    save: (JSONObject) -> Unit,
    delete: (JSONObject) -> Unit,
) {
    // The evidence form is turned off while busy or when not editable, which is why the inverted
    // flag is passed. The programme is fixed to UPBOCW here.
    EvidenceEntry(activity, detail, Programme.UPBOCW, draft, busy || !editable, false, db, owner, localRows, downloadedAt, save)
    // Media whose delete is saved here is hidden: a server item by its media id, an item of this
    // device by its record, which the portal lists under the record's serverId once synced.
    val deleted = localRows.filter { it.kind == RecordKind.MEDIA_DELETE && NativeQueue.currentEvent(it, downloadedAt) }.flatMap { record ->
        val payload = JSONObject(record.payload)
        // Each delete record adds up to three keys to the hidden set. These are "media:" plus
        // mediaId for a server item, mediaLocalId for a device item, and the serverId of the local
        // record with that id. For example, a payload {mediaId: 12} gives "media:12" and an empty
        // mediaLocalId, and the filter on the next line drops the empty one. Only records that
        // NativeQueue.currentEvent accepts for this download count.
        listOf("media:${payload.optInt("mediaId")}", payload.optString("mediaLocalId")) + localRows.filter { it.id == payload.optString("mediaLocalId") }.map { it.serverId }
    }.filter { it.isNotBlank() }
    // Server rows are matched on evidenceId, falling back to id, exactly as the portal gives it.
    // Hiding therefore works only when that id has the same "media:N" form the delete key is built
    // from. Signed attendance sheets are left out of this list.
    rows(detail, "evidence").filter { btext(it, "evidenceType").ifBlank { btext(it, "type") } != "SignedAttendance" && btext(it, "evidenceId").ifBlank { btext(it, "id") } !in deleted }.forEach { row ->
        val type = btext(row, "evidenceType").ifBlank { btext(row, "type") }
        // The row is copied through its JSON text and the resolved type is written under
        // evidenceType, so the preview reads one key and the row held in detail is left as it was.
        BocwMediaPreview(activity, db, owner, JSONObject(row.toString()).put("evidenceType", type), Programme.UPBOCW)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every server item is labelled Synced, since it came from the downloaded list.
            BocwBadge("$type · Synced", bocwGreen, Icons.Outlined.CloudDone)
            if (editable) TextButton(
                { delete(JSONObject().put("mediaId", btext(row, "evidenceId").ifBlank { btext(row, "id") }.substringAfter(':').toIntOrNull() ?: 0)) },
                enabled = !busy,
            ) { Text("Delete") }
        }
    }
    // Signed sheets saved here show as the form's sheet cards.
    localRows.filter { it.kind == RecordKind.EVIDENCE && (it.state != DeliveryState.SYNCED || it.acknowledgedAt > downloadedAt) && it.id !in deleted &&
        btext(JSONObject(it.payload), "evidenceType") != "SignedAttendance" }.forEach {
        // A local evidence record is listed while it is not SYNCED, or when it was acknowledged
        // after downloadedAt. For example, with downloadedAt 1000, a SYNCED record acknowledged at
        // 900 is not shown here.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Local items always get an amber badge with their delivery state, even once they are
            // synced.
            BocwBadge("${btext(JSONObject(it.payload), "evidenceType")} · ${it.state.title}", bocwAmber, Icons.Outlined.Sync)
            // The portal's media id is filled in when the delete is sent, once this item is synced.
            if (editable) TextButton({ delete(JSONObject().put("mediaLocalId", it.id)) }, enabled = !busy) { Text("Delete") }
        }
    }
}

// A thumbnail of a photo, from its local copy or the portal; otherwise the media type's icon.
@Composable
internal fun BocwMediaPreview(activity: Activity, db: FieldDatabase, owner: String, media: JSONObject, programme: Programme) {
    // Only the type "Video" counts as video. Videos never start an image load and always show the
    // camera icon.
    val video = btext(media, "evidenceType") == "Video"
    // The state is keyed on the media's JSON text, so new media starts with no bitmap instead of
    // the previous thumbnail.
    var bitmap by remember(media.toString()) { mutableStateOf<ImageBitmap?>(null) }
    // The load runs again whenever the media's text changes, and it is cancelled if the preview
    // leaves composition.
    if (!video) LaunchedEffect(media.toString()) {
        // Only the first attachment is used, and only if it carries a path.
        val local = media.optJSONArray("attachments")?.optJSONObject(0)?.takeIf { it.has("path") }
        // previewPath is preferred, with path as the fallback.
        val path = btext(media, "previewPath").ifBlank { btext(media, "path") }
        // Any failure from loadImage leaves the bitmap null, so the type icon below is shown.
        bitmap = runCatching { loadImage(activity, path, local, db, owner, false, programme) }.getOrNull()
    }
    // A loaded photo is cropped to the full width at 140dp high. Otherwise a 40dp icon is shown,
    // with the type as its description.
    bitmap?.let { Image(it, btext(media, "evidenceType"), Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop) }
        ?: Icon(if (video) Icons.Outlined.Videocam else Icons.Outlined.Photo, btext(media, "evidenceType"), Modifier.size(40.dp), tint = teal)
}

@Composable
internal fun CompactMeta(icon: ImageVector, text: String) {
    // This is a small icon-and-text row. The 14dp icon is always teal.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, null, Modifier.size(14.dp), tint = teal)
        Text(text, fontSize = 12.sp)
    }
}

@Composable
internal fun CompactParticipantCard(person: JSONObject, enabled: Boolean, onClick: () -> Unit) {
    // When enabled is false the Surface ignores clicks, but the card is still drawn.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(10.dp), color = Color(0xFFF5F7FA)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Outlined.Person, null, tint = teal)
            Column(Modifier.weight(1f)) {
                Text(label(person, "name", "participantName"), fontWeight = FontWeight.SemiBold)
                // The mobile number and masked id are joined with " · " after blanks are dropped.
                // If both are blank, the second line is empty.
                Text(listOf(btext(person, "mobile"), btext(person, "idNumberMasked")).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 12.sp)
            }
            // The delivery state is shown only when the person object carries one.
            if (btext(person, "deliveryState").isNotBlank()) Text(btext(person, "deliveryState"), color = bocwAmber, fontSize = 11.sp)
        }
    }
}

@Composable
internal fun DetailLine(label: String, value: String) {
    // The value is shown as given, so a blank one reads "Label: ".
    Text("$label: $value", fontSize = 12.sp)
}

// The first non-blank text under key among the array's objects, or null.
internal fun rowText(key: String, rows: JSONArray): String? = rows.objectValues().firstNotNullOfOrNull { btext(it, key).ifBlank { null } }

// The class's start and end, its date and its completion, each by the section that shows it.
@Composable
internal fun BocwClassActions(
    projected: JSONObject,
    detail: JSONObject,
    gps: CaptureFix?,
    localRows: List<FieldRecord>,
    busy: Boolean,
    allowed: (RecordKind) -> Boolean,
    onNoOp: () -> Unit,
    onEvent: (RecordKind) -> Unit,
    onTask: (RecordKind, JSONObject, String) -> Unit,
    section: String,
) {
    // The serverRevision is sent with every task, and it also keys the saved date field below.
    val revision = btext(projected, "serverRevision")
    // Any section name other than the two below, including "Class actions", shows the start and
    // end card.
    when (section) {
        "Class schedule" -> BocwCard("Class schedule", Icons.Outlined.CalendarMonth) {
            // When the revision changes the field is read again from the projected date. Within
            // one revision it survives rotation.
            var date by rememberSaveable(revision) { mutableStateOf(btext(projected, "date")) }
            // Input is cut to 10 characters, the length of YYYY-MM-DD. The format itself is not
            // checked here.
            OutlinedTextField(date, { date = it.take(10) }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("Class date (YYYY-MM-DD)") })
            // The date is sent trimmed. The button needs a non-blank date, no busy flag, and
            // permission for SET_CLASS_DATE.
            FieldButton({ onTask(RecordKind.SET_CLASS_DATE, JSONObject().put("date", date.trim()), revision) }, enabled = !busy && date.isNotBlank() && allowed(RecordKind.SET_CLASS_DATE)) {
                Text("Save class date")
            }
        }
        "Complete training" -> BocwCard("Complete training", Icons.Outlined.TaskAlt) {
            Text("Complete this class once its activities are saved.", fontSize = 13.sp)
            // Completion sends an empty payload. Only allowed and busy decide whether the button
            // is active.
            FieldButton({ onTask(RecordKind.COMPLETE_CLASS, JSONObject(), revision) }, enabled = !busy && allowed(RecordKind.COMPLETE_CLASS)) {
                Text("Complete class")
            }
        }
        else -> BocwCard("Class actions", Icons.Outlined.PlayCircle) {
            // A missing start or end time shows "--".
            Text("Start: ${btext(projected, "startTime").ifBlank { "--" }}   End: ${btext(projected, "endTime").ifBlank { "--" }}", fontSize = 13.sp)
            // The accuracy is cut down to whole metres: 12.7 shows "±12 m". The line appears only
            // when a fix is present.
            gps?.let { Text("GPS captured: ±${it.accuracy.toInt()} m", color = teal, fontSize = 12.sp) }
            // Both buttons are always shown. allowed decides which one is active, and onEvent
            // receives only the kind.
            FieldButton({ onEvent(RecordKind.CLASS_START) }, enabled = !busy && allowed(RecordKind.CLASS_START)) { Text("Start class") }
            FieldButton({ onEvent(RecordKind.CLASS_END) }, enabled = !busy && allowed(RecordKind.CLASS_END)) { Text("End class") }
        }
    }
}

/**
 * Maps participant field keys to icons. Any key not listed, for example "remarks", gets the Info
 * icon.
 */
internal fun participantIcon(key: String): ImageVector = when (key) {
    "name", "fatherName", "gender", "age" -> Icons.Outlined.Person
    "mobile" -> Icons.Outlined.Phone
    "address" -> Icons.Outlined.Home
    "idType", "idNumber" -> Icons.Outlined.Badge
    "occupation", "participantCategory", "category" -> Icons.Outlined.Work
    else -> Icons.Outlined.Info
}

// Copies a picked photo into app storage; the outcome reaches the form through the setters.
internal suspend fun importImage(setImporting: (Boolean) -> Unit, activity: Activity?, uri: Uri, setAttachment: (JSONObject?) -> Unit, setError: (String) -> Unit) {
    // The importing flag is set before any work and cleared in the finally block, so it drops on
    // success and on failure alike.
    setImporting(true)
    try {
        // A missing activity becomes an exception with this message, which the catch below hands
        // to setError.
        val context = activity ?: error("The photo could not be opened.")
        // The copy runs on the IO dispatcher. On success the attachment is set first, then the
        // error text is cleared with "".
        setAttachment(withContext(Dispatchers.IO) { FieldAttachmentStore(context).import(uri, "Photo", null) })
        setError("")
    } catch (e: Exception) {
        // An exception with no message sets the error to "".
        setError(e.message.orEmpty())
    } finally {
        setImporting(false)
    }
}

/**
 * The file's stream is closed by use. The photo is saved under the file's own name with the type
 * image/jpeg.
 */
internal fun importCameraFile(activity: Activity, file: File): JSONObject =
    file.inputStream().use { FieldAttachmentStore(activity).save(it, "Photo", "image/jpeg", file.name) }

internal suspend fun loadAttendanceSheet(activity: Activity, row: JSONObject, db: FieldDatabase, owner: String, programme: Programme): ByteArray {
    // Two state holders are created for AttendanceSheetLoad to write into, one for a failure text
    // and one for the bytes.
    val failure = mutableStateOf("")
    val bytes = mutableStateOf<ByteArray?>(null)
    AttendanceSheetLoad(failure, activity, row, db, owner, programme, bytes)()
    // Bytes are returned when present. Otherwise error throws IllegalStateException carrying the
    // failure text, which is empty if nothing set it.
    return bytes.value ?: error(failure.value)
}

/**
 * These are the fixed labels and icons of the participant form, kept here so the form reads them
 * from one place.
 */
@Composable internal fun saveLabel() = Text("Save participant")
@Composable internal fun resetLabel() = Text("Clear")
@Composable internal fun deleteIcon() = Icon(Icons.Outlined.Delete, "Remove participant")
@Composable internal fun deleteDialogTitle() = Text("Remove participant")
@Composable internal fun searchPlaceholder() = Text("Search name, mobile or ID")
@Composable internal fun searchIcon() = Icon(Icons.Outlined.Search, null)

/**
 * These write straight into the caller's state holders, so a form recomposes on the change.
 */
internal fun setAttachment(attachment: MutableState<JSONObject?>, value: JSONObject?) { attachment.value = value }
internal fun setDeleteConfirm(deleteConfirm: MutableState<Boolean>, value: Boolean) { deleteConfirm.value = value }
internal fun participantEntryEditing(editing: MutableState<JSONObject?>): JSONObject? = editing.value

/**
 * Each call shows 10 more entries. For example, 10 becomes 20.
 */
internal fun loadMoreFeedback(count: MutableIntState) { count.intValue += 10 }

@Composable
internal fun moreFeedbackLabel(people: List<JSONObject>, count: MutableIntState, scope: RowScope) {
    // The remaining number is the list size minus the current count. For example, 25 people with a
    // count of 10 reads "(15 more)".
    Text("Show more participants (${people.size - count.intValue} more)")
}
