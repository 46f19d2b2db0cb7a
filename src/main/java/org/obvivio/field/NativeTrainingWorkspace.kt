/*
 * Builds a Compose training workspace for one owner and programme, with small JSON helpers for
 * reading server rows. On start it fetches the training catalog and restores the selected class
 * and batch from the shared classContext. It then loads the class detail and, once ready, writes
 * the selection back to classContext. Saved records are filtered to the current class or batch,
 * and a confirmed task is queued into the database as a new record. Class detail is reloaded when
 * the server has acknowledged records newer than the cached copy.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.math.floor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the objects stored in the array under key, skipping entries that are not objects, so
 * [{"a":1}, 5] gives one row; a missing key or a non-array value gives an empty list.
 */
fun JSONObject.rows(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

// First key holding a positive number, or 0.
internal fun JSONObject.number(vararg keys: String): Int = keys.firstNotNullOfOrNull {
    // optInt yields 0 for a missing or non-numeric key, so zero and negatives fall through to the
    // next key; number("classId", "id") on {"classId":0,"id":7} returns 7.
    optInt(it).takeIf { value -> value > 0 }
} ?: 0

// First key holding a non-blank text other than "null", or "".
internal fun JSONObject.label(vararg keys: String): String = keys.firstNotNullOfOrNull {
    // A JSON null read with optString comes back as the text "null", so it is skipped like a blank
    // value.
    optString(it).takeIf { value -> value.isNotBlank() && value != "null" }
}.orEmpty()

/**
 * Local state is keyed by owner and programme, so switching either one starts from an empty
 * catalog and a cleared selection.
 */
@Composable
fun NativeTrainingWorkspace(
    activity: Activity,
    db: FieldDatabase,
    programme: Programme,
    owner: String,
    initialSection: String,
    records: List<FieldRecord>,
    draft: FieldRecord? = null,
    onSaved: () -> Unit,
    onLegacyClass: ((Int, Int?) -> Unit)? = null,
    captureLocation: suspend () -> CaptureFix? = remember(activity) { suspend { captureGps(activity) } },
    classContext: MutableState<JSONObject?>? = null,
    onHome: (() -> Unit)? = null
) {
    // Only these two programmes use class navigation, which controls the default section, the
    // catalog refresh of the selected class, and the write-back to classContext.
    val classNavigation = programme in setOf(Programme.UPBOCW, Programme.EPEP)
    val api = remember { FieldApiClient(activity, requestTimeoutMillis = 5000) }
    val sessions = remember { FieldSessionStore(activity) }
    val scope = rememberCoroutineScope()
    val catalog = remember(owner, programme) { mutableStateOf(JSONObject()) }
    // The saver keeps the selected class across activity recreation; the first value comes from
    // the "class" entry of classContext.
    val selected = rememberSaveable(owner, programme, stateSaver = SmNullableJsonSaver) { classStateOf(classContext) }
    val contextReady = remember(owner, programme) { mutableStateOf(false) }
    val liveScreen = remember(owner, programme) { mutableStateOf(false) }
    val selectedBatch = rememberSaveable(owner, programme, stateSaver = SmNullableJsonSaver) { batchStateOf(classContext) }
    val classFilter = rememberSaveable(owner, programme) { classFilterStateOf() }
    val detail = remember(owner, programme) { mutableStateOf(JSONObject()) }
    val section = rememberSaveable(owner, programme, initialSection) { fullSectionStateOf(classNavigation, initialSection, draft) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    BusyOverlay(busy.value)
    val cachedAt = remember { mutableLongStateOf(0L) }
    val clockTick = remember { mutableLongStateOf(0L) }
    // Ticks every 30 s so the anchored clock is recomputed.
    LaunchedEffect(owner, programme) {
        // Loops until the effect is cancelled, either by an owner or programme change or by
        // leaving composition.
        while (true) { delay(30_000L); clockTick.longValue += 1 }
    }
    // Recomputed whenever the 30 s tick fires or a load updates cachedAt. Without an anchored
    // clock the device clock stands in, as persist does for kinds other than class start and end.
    val anchoredNow = remember(programme, clockTick.longValue, cachedAt.longValue) { sessions.anchoredNow(programme) ?: Instant.now() }
    val classId = selected.value?.number("classId", "id") ?: 0
    // A selected class that lacks batchId yields 0 rather than null, so selectedBatch is consulted
    // only when no class is selected; {"classId":3} with batch {"id":9} gives batchId 0.
    val batchId = selected.value?.number("batchId") ?: selectedBatch.value?.number("batchId", "id") ?: 0
    val taskConfirm = remember { mutableStateOf<RecordKind?>(null) }
    val gps = remember { mutableStateOf<CaptureFix?>(null) }
    val uncertain = remember(draft?.id) { mutableStateOf(false) }

    // Active only while something is selected: each back press moves up one level.
    BackHandler(selected.value != null || selectedBatch.value != null) {
        onNavigateBack(programme, classNavigation, section, selected, message, detail, gps, selectedBatch)
    }

    // Prefers the record from the live list with the same id, so revision and state changes to the
    // draft are seen.
    val currentDraft = records.firstOrNull { it.id == draft?.id } ?: draft

    // Re-evaluated whenever the draft's revision or delivery state changes; with no draft the flag
    // is false.
    LaunchedEffect(owner, currentDraft?.revision, currentDraft?.state) {
        uncertain.value = currentDraft?.let { record ->
            withContext(Dispatchers.IO) { isReconcilable(db, owner, record) }
        } ?: false
    }

    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // With no class selected, classId is 0, so records whose payload has no classId also match.
    // Participant records match on batch only when batchId is positive.
    val localRows = records.filter { record ->
        val payload = JSONObject(record.payload)
        payload.optInt("classId") == classId ||
            (record.kind in listOf(RecordKind.PARTICIPANT, RecordKind.PARTICIPANT_DELETE, RecordKind.PARTICIPANT_IMPORT) &&
                batchId > 0 && payload.optInt("batchId") == batchId)
    }

    // contextReady becomes true only after the catalog and any detail load succeed; after a
    // failure it stays false and the selection is never written back.
    LaunchedEffect(owner, programme) {
        work(scope, busy, message) {
            nativeTrainingWorkspaceInitialLoad(initialSection, classNavigation, classContext, draft, activity, owner, db, cachedAt, api, programme, catalog, selected, selectedBatch, detail, gps, contextReady)
        }
    }

    // Waiting for contextReady keeps the initial empty selection from overwriting classContext
    // before the catalog load has restored it.
    LaunchedEffect(selected.value, selectedBatch.value, contextReady.value) {
        if (contextReady.value && classNavigation && initialSection != "Reports" && draft == null) {
            classContext?.value = JSONObject().apply {
                selected.value?.let { put("class", it) }
                selectedBatch.value?.let { put("batch", it) }
            }
        }
    }

    val distanceWarning = remember { mutableStateOf<Pair<RecordKind, Double?>?>(null) }
    val requestedLocation = remember { mutableStateOf<RecordKind?>(null) }

    // The result continues the class start or end that asked for precise location.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        onLocationGranted(requestedLocation, captureLocation, message, gps, selected, distanceWarning, classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, cachedAt, detail, catalog, db, owner, taskConfirm, scope, busy, grants)
    }

    // Uses the selection as it stands when the effect starts, that is, the saved or context value.
    LaunchedEffect(owner, programme) {
        selected.value?.let { cls -> work(scope, busy, message) { loadClass(classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog, cls) } }
    }

    // Latest acknowledgement time among synced records of this batch, or 0 if there are none.
    val newestReceipt = records
        .filter { it.state == DeliveryState.SYNCED && JSONObject(it.payload).optInt("batchId") == batchId }
        .maxOfOrNull { it.acknowledgedAt } ?: 0L

    // Reload the class, or the catalog when no class is open, once the server has acknowledged
    // newer records than the cached copy.
    LaunchedEffect(classId, newestReceipt) {
        // If cachedAt is 1000 and newestReceipt is 1500, detail reloads, and the load then moves
        // cachedAt past the receipt so the reload does not repeat. The check is skipped while
        // another load is busy.
        if (programme == Programme.UPBOCW && batchId > 0 && newestReceipt > cachedAt.longValue && isOnline(activity) && !busy.value) {
            work(scope, busy, message) { nativeTrainingWorkspaceSelectionLoad(selected, classNavigation, activity, owner, db, cachedAt, api, programme, detail, gps, catalog) }
        }
    }

    // The live screen replaces the whole workspace; the return also skips both dialogs.
    if (liveScreen.value && programme == Programme.EPEP && selected.value != null) {
        Column {
            Row {
                FieldOutlinedButton({ showOverview(liveScreen, section) }) { Text("Back") }
                if (onHome != null) {
                    IconButton({ goHome(onHome, liveScreen) }) {
                        Icon(Icons.Default.Home, contentDescription = "Home")
                    }
                }
            }
            NativeEpepLiveScreen(
                activity,
                classId,
                selected.value!!.optInt("day"),
                { showEvidence(liveScreen, section) },
                { showOverviewTab(liveScreen, section) })
        }
        return
    }

    // A change of class, batch or section gives a new key and discards the page's remembered
    // state; other programmes use one fixed key.
    key(if (classNavigation) "$classId:${selectedBatch.value?.number("batchId", "id")}:${section.value}" else "workspace") {
        PageColumn(classNavigation) {
            NativeTrainingWorkspacePage(
                classNavigation, programme, initialSection, selectedBatch, selected, detail, section, classFilter, scope, catalog,
                activity, owner, db, api, onSaved, draft, records, classId, currentDraft, localRows, uncertain, batchId, anchoredNow,
                sessions, onLegacyClass, captureLocation, locationPermission, permissions, busy, gps, message, cachedAt, onHome,
                liveScreen, taskConfirm, distanceWarning, requestedLocation, this,
            )
        }
    }

    // Saving anyway saves the captured fix despite the distance, while cancelling also drops it;
    // a confirmed task is saved with the fix for class start or end.
    TaskConfirmationDialog(
        taskConfirm, batchId, selected, gps, distanceWarning, message,
        { kind -> saveEvent(gps, classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, distanceWarning, kind) },
        { kind, payload -> save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, payload) },
    )
}

/*
 * Holds one suspend step for opening a class in the training workspace. It fetches class details,
 * then writes them into Compose state.
 */
// Loads a class's details, selects the class and clears the GPS fix; with class navigation
// the class's entry in the catalog list is replaced by the selected record.
internal suspend fun loadClass(classNavigation: Boolean, activity: Activity, owner: String, db: FieldDatabase, cachedAt: MutableLongState, api: FieldApiClient, programme: Programme, detail: MutableState<JSONObject>, selected: MutableState<JSONObject?>, gps: MutableState<CaptureFix?>, catalog: MutableState<JSONObject>, row: JSONObject) {
    // The key is built from the id, so class 42 reads under "native-class-42"; optInt sends
    // batchId 0 when the row has none.
    val id=row.number("classId","id"); val params=JSONObject().put("classId",id).put("batchId",row.optInt("batchId")); val key="native-class-$id"
    val d=readWorkspace(activity, owner, db, cachedAt, api, programme, "class_details", params, key)
    // When the response has no "class" object, the catalog row itself becomes the selection; the
    // fix from the previous class is dropped.
    detail.value=d; selected.value=d.optJSONObject("class") ?: row; gps.value=null
    // Assigning a rebuilt copy, rather than mutating the old object, gives state observers a new
    // value; selected.value is non-null because it was just set.
    if(classNavigation)catalog.value=JSONObject(catalog.value.toString()).put("classes",JSONArray(catalog.value.rows("classes").map{if(it.number("classId","id")==id) selected.value!! else it}))
}

/*
 * Holds the training workspace's screen state as Compose state cells, with small top-level helpers
 * that create, read and write those cells, group classes, handle BACK and run commands. The class
 * and batch cells are seeded from a context JSON object. The section cell's start value depends on
 * the navigation mode and on whether a draft exists. Each onNavigateBack call moves up one level:
 * from a sub-section to Overview, then closes the class, then clears the batch. Commands go
 * through work, which keeps busy set while the coroutine runs and turns a failure into the message
 * text.
 */
private fun readCatalog(catalog: MutableState<JSONObject?>) = catalog.value
private fun writeCatalog(catalog: MutableState<JSONObject?>, value: JSONObject?) { catalog.value = value }

/**
 * Null when classContext is null, its value is null, or its "class" key is missing or not a JSON
 * object, since optJSONObject yields null in those cases.
 */
internal fun classStateOf(classContext: MutableState<JSONObject?>?): MutableState<JSONObject?> = mutableStateOf(classContext?.value?.optJSONObject("class"))
internal fun readSelected(selected: MutableState<JSONObject?>) = selected.value
private fun writeSelected(selected: MutableState<JSONObject?>, value: JSONObject?) { selected.value = value }
private fun readContextReady(contextReady: MutableState<Boolean>) = contextReady.value
private fun writeContextReady(contextReady: MutableState<Boolean>, value: Boolean) { contextReady.value = value }

private fun readLiveScreen(liveScreen: MutableState<Boolean>) = liveScreen.value
internal fun writeLiveScreen(liveScreen: MutableState<Boolean>, value: Boolean) { liveScreen.value = value }

/**
 * Same seeding rule as the class cell, but reads the "batch" key.
 */
internal fun batchStateOf(classContext: MutableState<JSONObject?>?): MutableState<JSONObject?> = mutableStateOf(classContext?.value?.optJSONObject("batch"))
private fun readSelectedBatch(selectedBatch: MutableState<JSONObject?>) = selectedBatch.value
private fun writeSelectedBatch(selectedBatch: MutableState<JSONObject?>, value: JSONObject?) { selectedBatch.value = value }
/**
 * "All" is the starting filter value, so no class group is preselected.
 */
internal fun classFilterStateOf(): MutableState<String> = mutableStateOf("All")
private fun readClassFilter(classFilter: MutableState<String>) = classFilter.value
private fun writeClassFilter(classFilter: MutableState<String>, value: String) { classFilter.value = value }
internal fun readDetail(detail: MutableState<JSONObject>) = detail.value
private fun writeDetail(detail: MutableState<JSONObject>, value: JSONObject) { detail.value = value }
/**
 * Example: with classNavigation true, initialSection "Class actions" and no draft, the section
 * starts at "Overview". With a draft present it stays "Class actions". When classNavigation is
 * false, or the section is "Reports", initialSection is used as given.
 */
internal fun fullSectionStateOf(classNavigation: Boolean, initialSection: String, draft: FieldRecord?): MutableState<String> = mutableStateOf(if (classNavigation && initialSection != "Reports" && draft == null) "Overview" else initialSection)
private fun readSection(section: MutableState<String>) = section.value
internal fun writeSection(section: MutableState<String>, value: String) { section.value = value }
private fun readBusy(busy: MutableState<Boolean>) = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun readMessage(message: MutableState<String>) = message.value
internal fun writeMessage(message: MutableState<String>, value: String) { message.value = value }
internal fun readCachedAt(cachedAt: MutableLongState) = cachedAt.longValue
private fun writeCachedAt(cachedAt: MutableLongState, value: Long) { cachedAt.longValue = value }
private fun readClockTick(clockTick: MutableLongState) = clockTick.longValue
private fun writeClockTick(clockTick: MutableLongState, value: Long) { clockTick.longValue = value }

// EPEP classes are grouped by their status; other programmes use the BOCW grouping.
internal fun classGroup(programme: Programme, row: JSONObject): String {
    // Example: a status of "Ended" maps to "Completed". A missing status reads as an empty string
    // through optString, so it falls into "Scheduled", as does any unlisted value.
    if (programme == Programme.EPEP) return when (row.optString("status")) {
        "Cancelled" -> "Cancelled"
        "Running" -> "Running"
        "Complete", "Ended", "Completed" -> "Completed"
        else -> "Scheduled"
    }
    return bocwClassGroup(row)
}

internal fun readRequestedLocation(requestedLocation: MutableState<RecordKind?>) = requestedLocation.value
internal fun setRequestedLocation(requestedLocation: MutableState<RecordKind?>, kind: RecordKind?) { requestedLocation.value = kind }
internal fun writeDistanceWarning(distanceWarning: MutableState<Pair<RecordKind, Double?>?>, value: Pair<RecordKind, Double?>?) { distanceWarning.value = value }
private fun readTaskConfirm(taskConfirm: MutableState<RecordKind?>) = taskConfirm.value
internal fun writeTaskConfirm(taskConfirm: MutableState<RecordKind?>, kind: RecordKind?) { taskConfirm.value = kind }
private fun readGps(gps: MutableState<CaptureFix?>) = gps.value
private fun writeGps(gps: MutableState<CaptureFix?>, fix: CaptureFix?) { gps.value = fix }
private fun readUncertain(uncertain: MutableState<Boolean>) = uncertain.value
private fun writeUncertain(uncertain: MutableState<Boolean>, value: Boolean) { uncertain.value = value }

/**
 * The when branches are tried in order and only the first match runs. For UPBOCW, "Batch settings"
 * therefore returns to Overview even when no class is selected.
 */
internal fun onNavigateBack(programme: Programme, classNavigation: Boolean, section: MutableState<String>, selected: MutableState<JSONObject?>, message: MutableState<String>, detail: MutableState<JSONObject>, gps: MutableState<CaptureFix?>, selectedBatch: MutableState<JSONObject?>) {
    when {
        programme == Programme.UPBOCW && readSection(section) == "Batch settings" -> writeSection(section, "Overview")
        // Inside an opened class, BACK first returns to Overview; from Overview it closes the class.
        readSelected(selected) != null && classNavigation && readSection(section) != "Overview" -> { writeSection(section, "Overview"); writeMessage(message, "") }
        // Closing a class also resets detail to an empty JSONObject, not null, and drops the GPS
        // fix, so the next class opens without the old capture.
        readSelected(selected) != null -> { writeSelected(selected, null); writeDetail(detail, JSONObject()); writeGps(gps, null) }
        else -> writeSelectedBatch(selectedBatch, null)
    }
}

/**
 * Ignores its argument and always returns Unit.
 */
private fun discard(map: Map<*, *>) = Unit

// Shared asynchronous command wrapper: marks the workspace busy and shows the failure message.
internal fun work(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, block: suspend () -> Unit) { scope.launch { busy.value = true; try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { message.value = e.message ?: "Unable to complete this operation." } finally { busy.value = false } } }

/*
 * Decides whether a record kind may be captured for one class, using a chain of early refusals and
 * then a final per-kind rule. The selected row is projected against the queued records. Lock and
 * completion status, supported kinds, the UPBOCW start and end window, pending closures and the
 * server's allowed actions are then checked in turn. Queued CLASS_START and CLASS_END records
 * count alongside the server's start and end times.
 */
// Decides whether a record of the given kind may be captured for the selected class, using the
// selected, detail and catalog state together with the pending queue events.
internal fun allowed(
  records: List<FieldRecord>,
  classId: Int,
  programme: Programme,
  currentDraft: FieldRecord?,
  anchoredNow: Instant,
  selectedState: MutableState<JSONObject?>,
  cachedAtState: MutableLongState,
  detailState: MutableState<JSONObject>,
  catalogState: MutableState<JSONObject>,
  batchId: Int,
  kind: RecordKind,
): Boolean {
  val selected = selectedState.value; val cachedAt = cachedAtState.longValue; val detail = detailState.value; val catalog = catalogState.value
  // A missing selection or a null projection refuses capture.
  val row = NativeQueue.classProjection(selected ?: return false, records, cachedAt) ?: return false
  if (row.optBoolean("paidLocked")) return false
  if (detail.optJSONObject("batch")?.optString("status") in listOf("Completed", "Cancelled")) return false
  // A finished class still admits COMPLETE_BATCH so that the batch itself can be closed.
  if (row.optString("status") in listOf("Completed", "Cancelled") && kind != RecordKind.COMPLETE_BATCH) return false
  val supported = catalog.optJSONArray("supportedKinds")
  // Without a supportedKinds array every kind passes; otherwise the kind's enum name must be
  // listed in it.
  if (supported != null && (0 until supported.length()).none { supported.optString(it) == kind.name }) return false
  val hasStart = NativeQueue.localEvent(records, RecordKind.CLASS_START, classId, cachedAt)
  val hasEnd = NativeQueue.localEvent(records, RecordKind.CLASS_END, classId, cachedAt)
  if (programme == Programme.UPBOCW) {
    // For UPBOCW a queued start counts only when the row also sets canCaptureAfterStart; activity
    // kinds need started and not ended, and COMPLETE_CLASS needs ended.
    val started = row.btext("startTime").isNotBlank() || (hasStart && row.optBoolean("canCaptureAfterStart"))
    val ended = row.btext("endTime").isNotBlank() || hasEnd
    if (kind in bocwActivityKinds && (!started || ended)) return false
    if (kind == RecordKind.COMPLETE_CLASS && !ended) return false
  }
  // Finds another current queued closure for this class, or a batch closure for this batch,
  // excluding the draft being edited by its id.
  val pendingClosure = records.any {
    it.id != currentDraft?.id && it.kind in listOf(RecordKind.COMPLETE_CLASS, RecordKind.COMPLETE_BATCH) &&
      NativeQueue.currentEvent(it, cachedAt) &&
      (JSONObject(it.payload).optInt("classId") == classId || (it.kind == RecordKind.COMPLETE_BATCH && JSONObject(it.payload).optInt("batchId") == batchId))
  }
  // Only new captures are blocked; editing an existing draft proceeds.
  if (pendingClosure && currentDraft == null) return false
  if (hasEnd && programme == Programme.EPEP) return false
  if (programme == Programme.UPBOCW && kind == RecordKind.MEDIA_DELETE && (hasEnd || row.btext("endTime").isNotBlank())) return false
  val actions = detail.optJSONArray("allowedActions")
  // Lets a UPBOCW row with a changed local date start despite allowedActions, and, when
  // PARTICIPANT_IMPORT is also allowed, import attendance.
  val bocwDateStart = programme == Programme.UPBOCW && row.optBoolean("localDateChanged") &&
    actions != null && (0 until actions.length()).any { actions.optString(it) == "SET_CLASS_DATE" }
  val bocwStartActions = actions != null && (0 until actions.length()).any { actions.optString(it) == "PARTICIPANT_IMPORT" }
  // Activity kinds listed in allowedAfterStart bypass allowedActions after a queued start.
  val bocwAfterStart = programme == Programme.UPBOCW && hasStart && row.optBoolean("canCaptureAfterStart") &&
    kind in bocwActivityKinds && detail.optJSONArray("allowedAfterStart").let { values ->
      values != null && (0 until values.length()).any { values.optString(it) == kind.name }
    }
  // Kinds missing from the server's allowed actions are refused unless a pending local event unlocks them.
  if (actions != null && !bocwAfterStart && (0 until actions.length()).none { actions.optString(it) == kind.name } &&
    !(kind == RecordKind.CLASS_END && hasStart) && !(kind == RecordKind.CLASS_START && bocwDateStart) &&
    !(kind == RecordKind.ATTENDANCE_IMPORT && bocwDateStart && bocwStartActions)) return false
  return when (kind) {
    RecordKind.PARTICIPANT, RecordKind.PARTICIPANT_DELETE -> programme != Programme.UPBOCW && row.optBoolean("canEditParticipants", false) && !hasEnd
    // An EPEP start needs epepStartDateAllowed and every previous class either Completed or ended
    // by a queued CLASS_END; a class that has a queued start or end never starts again.
    RecordKind.CLASS_START -> programme != Programme.SM &&
      (if (programme == Programme.EPEP) NativeQueue.epepStartDateAllowed(row, anchoredNow) &&
        detail.rows("previousClasses").all { it.optString("status") == "Completed" || NativeQueue.localEvent(records, RecordKind.CLASS_END, it.number("classId", "id"), cachedAt) }
      else row.optBoolean("canStart") || bocwDateStart) && !hasStart && !hasEnd
    // Outside UPBOCW a queued start is enough to allow ending; UPBOCW needs canEnd.
    RecordKind.CLASS_END -> programme != Programme.SM && (row.optBoolean("canEnd") || (hasStart && programme != Programme.UPBOCW)) && !hasEnd
    RecordKind.RESCHEDULE_CLASS -> programme == Programme.EPEP && row.optBoolean("canReschedule") && (!hasStart || currentDraft?.kind == kind)
    RecordKind.TOPICS, RecordKind.FEEDBACK -> programme != Programme.SM && (programme == Programme.UPBOCW || row.optString("status") == "Running" || hasStart)
    // UPBOCW passes here because its start and end window was already checked above.
    RecordKind.ATTENDANCE, RecordKind.EVIDENCE -> if (programme == Programme.SM) row.optBoolean("canCapture") else programme == Programme.UPBOCW || row.optString("status") == "Running" || hasStart
    // As with rescheduling, this is allowed only when the class is unstarted or a draft of this
    // kind is being edited, and never after a queued end.
    RecordKind.SET_CLASS_DATE -> (!hasStart || currentDraft?.kind == kind) && !hasEnd
    else -> true
  }
}

/*
 * Saves one training activity for the chosen class once it passes class, uncertainty and
 * availability checks, stamping it with batch, class, day and capture time. Class start and end
 * also need an anchored clock and an unexpired offline lease. Input errors surface as
 * IllegalArgumentException carrying user-facing text, thrown before anything is written.
 */
// Validates a training record, works out its capture time and offline lease, and saves it off the main thread.
internal suspend fun persist(
  classId: Int,
  sessions: FieldSessionStore,
  programme: Programme,
  batchId: Int,
  currentDraft: FieldRecord?,
  onSaved: () -> Unit,
  activity: Activity,
  uncertain: MutableState<Boolean>,
  records: List<FieldRecord>,
  anchoredNow: Instant,
  selected: MutableState<JSONObject?>,
  cachedAt: MutableLongState,
  detail: MutableState<JSONObject>,
  catalog: MutableState<JSONObject>,
  db: FieldDatabase,
  owner: String,
  message: MutableState<String>,
  taskConfirm: MutableState<RecordKind?>,
  kind: RecordKind,
  payload: JSONObject,
  base: String = "",
  editId: String? = null
) {
  if (classId <= 0) throw IllegalArgumentException("Choose an assigned class first.")
  if (uncertain.value) throw IllegalArgumentException("Check the server receipt before changing this uncertain request.")
  if (!allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, kind)) {
    throw IllegalArgumentException("This activity is not available for the selected class. Refresh its current status.")
  }
  // A null result fails class start and end below, while other kinds fall back to the device
  // clock.
  val now = sessions.anchoredNow(programme)
  if (kind == RecordKind.CLASS_START || kind == RecordKind.CLASS_END) {
    if (now == null || detail.value.optString("offlineLease").isBlank()) throw IllegalArgumentException("Refresh this class online to renew offline capture authorization.")
    // isAfter is strict, so a lease expiring exactly at the anchored time counts as expired.
    if (!Instant.parse(detail.value.getString("leaseExpiresAt")).isAfter(now)) throw IllegalArgumentException("The offline class authorization expired. Refresh online.")
  }
    val reviewedAt = now ?: Instant.now()
    // JSONObject.put returns the same object, so the caller's payload is changed in place; with no
    // selection, day becomes 0.
    val protocolPayload = payload.put("batchId", batchId)
        .put("classId", classId)
        .put("day", selected.value?.optInt("day") ?: 0)
        .put("batchRef", selected.value?.label("title"))
        .put("capturedAt", reviewedAt.toString())
    if (kind == RecordKind.CLASS_START && programme == Programme.EPEP) {
        protocolPayload.put("previousClassIds", JSONArray(detail.value.rows("previousClasses").map { it.number("classId", "id") }))
    }
  val baseLease = detail.value.optString("offlineLease")
  if (now != null && baseLease.isNotBlank()) protocolPayload.put("offlineLease", baseLease)
    // An explicit editId wins; otherwise the draft is reused when its kind matches, or when an
    // unsynced class event (syncProtocol 0) becomes evidence; null means a new record.
    val correctedId = editId ?: currentDraft?.takeIf { it.kind == kind || (it.kind == RecordKind.CLASS_EVENT && it.syncProtocol == 0 && kind == RecordKind.EVIDENCE) }?.id
    // A draft with syncProtocol 1 and payload classId 7 cannot be resaved under class 9.
    if (correctedId != null && currentDraft?.syncProtocol == 1 && JSONObject(currentDraft.payload).optInt("classId") != classId) throw IllegalArgumentException("A synchronized workflow record must be corrected within its original class.")
  withContext(Dispatchers.IO) {
        // Dependencies are derived from this owner's current records for the programme, including
        // the corrected id.
        db.saveForSync(owner, programme, kind, protocolPayload, correctedId, base, NativeQueue.dependencies(db.records(owner, programme), kind, protocolPayload, correctedId))
      }
    // Reached only if the save did not throw, so the form state stays intact after a failure.
    onSaved()
    message.value = ""
    Toast.makeText(activity, "Saved", Toast.LENGTH_SHORT).show()
    taskConfirm.value = null
}

/*
 * Records a training event with a GPS position in two steps. captureEvent fetches a location
 * inside a background task and, when it lies close enough to the selected item's reference point,
 * persists it at once. Otherwise it stores the kind and distance as a pending warning. saveEvent
 * is the follow-up that saves the last captured fix for that kind whatever the distance. Both hand
 * the same UI states, database and session objects to persist, with latitude, longitude and
 * accuracy as the payload.
 */
// Runs persist as a background workspace task.
internal fun save(
    classId: Int, sessions: FieldSessionStore, programme: Programme, batchId: Int,
    currentDraft: FieldRecord?, onSaved: () -> Unit, activity: Activity,
    uncertain: MutableState<Boolean>, records: List<FieldRecord>, anchoredNow: Instant,
    selected: MutableState<JSONObject?>, cachedAt: MutableLongState,
    detail: MutableState<JSONObject>, catalog: MutableState<JSONObject>,
    db: FieldDatabase, owner: String, message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>, scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: RecordKind, payload: JSONObject, base: String = "", editId: String? = null
) = work(scope, busy, message) { persist(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow,
    selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, kind, payload, base, editId) }

// Saves the record at the current location fix, which must be fresh, and clears any pending distance warning.
internal fun saveEvent(
    gps: MutableState<CaptureFix?>, classId: Int, sessions: FieldSessionStore, programme: Programme,
    batchId: Int, currentDraft: FieldRecord?, onSaved: () -> Unit, activity: Activity,
    uncertain: MutableState<Boolean>, records: List<FieldRecord>, anchoredNow: Instant,
    selected: MutableState<JSONObject?>, cachedAt: MutableLongState,
    detail: MutableState<JSONObject>, catalog: MutableState<JSONObject>,
    db: FieldDatabase, owner: String, message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>, scope: CoroutineScope,
    busy: MutableState<Boolean>,
    distanceWarning: MutableState<Pair<RecordKind, Double?>?>,
    kind: RecordKind
) {
    // requireFresh runs here, before save starts any background task, so a stale or missing fix
    // throws synchronously and the catch below shows it through message.
    try {
        val fix = requireFresh(gps.value)
        save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, JSONObject()
            .put("latitude", fix.latitude).put("longitude", fix.longitude)
            .put("accuracyMeters", fix.accuracy), "", null)
    } catch (error: Exception) {
        // A null exception message leaves message empty rather than null.
        message.value = error.message.orEmpty()
    }
    // This runs after both success and failure, so the pending warning is dismissed even when the
    // save never started.
    distanceWarning.value = null
}

// Captures the current location and compares it with the selected item's reference point.
// Within 500 m the record is saved right away; otherwise, or when no distance can be
// computed, a distance warning is raised instead.
internal fun captureEvent(
    captureLocation: suspend () -> CaptureFix?,
    message: MutableState<String>,
    gps: MutableState<CaptureFix?>,
    selected: MutableState<JSONObject?>,
    distanceWarning: MutableState<Pair<RecordKind, Double?>?>,
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    activity: Activity,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: RecordKind
) = work(scope, busy, message) {
    message.value = "Finding your current location…"
    gps.value = captureLocation()
    // With nothing selected the reference falls back to an empty string. A class start compares
    // against trainingGeo, and every other kind against startGeoLocation.
    val reference = selected.value?.let {
        btext(it, if (kind == RecordKind.CLASS_START) "trainingGeo" else "startGeoLocation")
    }.orEmpty()
    // requireFresh turns a capture that found no fix into the shown message.
    val distance = bocwDistanceMeters(reference, requireFresh(gps.value))
    // Clears the progress text before either branch, so a raised warning is not shown alongside
    // it.
    message.value = ""
    // The limit is inclusive, so 500.0 m saves while 500.1 m raises the warning. A null distance
    // also raises it, and the stored kind lets saveEvent save that same kind later.
    if (distance == null || distance > 500.0) {
        distanceWarning.value = kind to distance
    } else {
        val fix = requireFresh(gps.value)
        // persist is called directly because this block already runs inside work, and going
        // through save would start a second task.
        persist(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm,
            kind, JSONObject().put("latitude", fix.latitude)
                .put("longitude", fix.longitude).put("accuracyMeters", fix.accuracy))
    }
}

/*
 * Starts or ends a class event only once precise location is available, and moves the workspace
 * between screens. beginEvent calls captureEvent at once when fine location is already granted;
 * otherwise it stores the event kind in requestedLocation and launches the permission request.
 * onLocationGranted handles the launcher's result: it takes the stored kind back out and only then
 * calls captureEvent with the same state objects. Each navigation helper turns the live screen off
 * before choosing a section or going home.
 */
internal fun onLocationGranted(
    requestedLocation: MutableState<RecordKind?>,
    captureLocation: suspend () -> CaptureFix?,
    message: MutableState<String>,
    gps: MutableState<CaptureFix?>,
    selected: MutableState<JSONObject?>,
    distanceWarning: MutableState<Pair<RecordKind, Double?>?>,
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    activity: Activity,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    grants: Map<String, Boolean>,
) {
    // This is the kind that beginEvent stored before launching the request. It is null when no
    // event was waiting on a permission answer.
    val kind = readRequestedLocation(requestedLocation)
    // The kind is cleared before the grant check, so no outcome leaves a kind pending. A later
    // result cannot restart an old event, and a retry must go through beginEvent again.
    setRequestedLocation(requestedLocation, null)
    // Only the fine grant counts. A result with coarse true and fine false stops here, and so does
    // a grants map without the fine key.
    if (kind == null || grants[Manifest.permission.ACCESS_FINE_LOCATION] != true) {
        writeMessage(message, "Allow precise location to start or end class. Tap the action again to retry.")
        return
    }
    // The stored kind is passed last, so a grant continues the exact start or end action the user
    // tapped.
    captureEvent(captureLocation, message, gps, selected, distanceWarning, classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, cachedAt, detail, catalog, db, owner, taskConfirm, scope, busy, kind)
}

internal fun beginEvent(
    activity: Activity,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    captureLocation: suspend () -> CaptureFix?,
    message: MutableState<String>,
    gps: MutableState<CaptureFix?>,
    selected: MutableState<JSONObject?>,
    distanceWarning: MutableState<Pair<RecordKind, Double?>?>,
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requestedLocation: MutableState<RecordKind?>,
    kind: RecordKind,
) {
    // The current grant is checked first, so a user who already allowed precise location sees no
    // dialog.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED) {
        captureEvent(captureLocation, message, gps, selected, distanceWarning, classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, cachedAt, detail, catalog, db, owner, taskConfirm, scope, busy, kind)
    } else {
        // The kind must be stored before launch, because onLocationGranted reads it when the
        // result arrives.
        setRequestedLocation(requestedLocation, kind)
        // Coarse location is requested alongside fine, but onLocationGranted goes on only when
        // fine is granted.
        locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

internal fun showOverview(liveScreen: MutableState<Boolean>, section: MutableState<String>) {
    // The live flag is cleared before the section changes, so the workspace leaves the live screen
    // whichever section was open.
    writeLiveScreen(liveScreen, false)
    writeSection(section, "Overview")
}

/**
 * The live flag is cleared before control passes to onHome, so it is already off if this workspace
 * is shown again.
 */
internal fun goHome(onHome: () -> Unit, liveScreen: MutableState<Boolean>) {
    writeLiveScreen(liveScreen, false)
    onHome()
}

/**
 * This uses the same order as showOverview but selects the "Evidence" section.
 */
internal fun showEvidence(liveScreen: MutableState<Boolean>, section: MutableState<String>) {
    writeLiveScreen(liveScreen, false)
    writeSection(section, "Evidence")
}

/**
 * This sets the same state as showOverview: the live screen goes off and the section becomes
 * "Overview".
 */
internal fun showOverviewTab(liveScreen: MutableState<Boolean>, section: MutableState<String>) {
    writeLiveScreen(liveScreen, false)
    writeSection(section, "Overview")
}

/*
 * Holds the state handlers and suspend work behind a training workspace: choosing, opening and
 * closing batches, switching the class filter and section, opening classes, saving records and
 * refreshing the batch catalog. All screen state lives in Compose MutableState holders passed in
 * by the caller, so each handler just writes new values and the UI recomposes. Handlers that reach
 * the database or API wrap a matching suspend block in work with the shared scope, busy flag and
 * message. Those blocks write to the local FieldDatabase first, then push the result back into the
 * state holders.
 */
// Picking a batch starts it fresh: no class selected, overview section, all classes shown.
fun selectBatch(
    batch: JSONObject,
    selectedBatch: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    detail: MutableState<JSONObject>,
    section: MutableState<String>,
    classFilter: MutableState<String>,
    gps: MutableState<CaptureFix?>,
    message: MutableState<String>
) {
    selectedBatch.value = batch
    selected.value = null
    detail.value = JSONObject()
    section.value = "Overview"
    classFilter.value = "All"
    // Clearing the fix keeps a location captured for an earlier class from being saved under the
    // new batch.
    gps.value = null
    message.value = ""
}

// Changing the class filter drops the open class and its detail.
fun selectClassFilter(
    filter: String,
    classFilter: MutableState<String>,
    selected: MutableState<JSONObject?>,
    detail: MutableState<JSONObject>,
    section: MutableState<String>,
    gps: MutableState<CaptureFix?>,
    message: MutableState<String>
) {
    classFilter.value = filter
    selected.value = null
    detail.value = JSONObject()
    section.value = "Overview"
    gps.value = null
    message.value = ""
}

/**
 * Runs the catalog reload through work so the busy flag and message are shared with every other
 * long-running handler here.
 */
fun refreshCatalog(
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    catalog: MutableState<JSONObject>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    work(scope, busy, message) { loadCatalog(activity, owner, db, cachedAt, api, programme, catalog) }
}

fun showOverview(section: MutableState<String>) {
    section.value = "Overview"
}

/**
 * The lambda only calls saveBatch, so onSaved fires only after the record has been stored
 * and the message set.
 */
fun saveRecord(
    batch: JSONObject,
    onSaved: () -> Unit,
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: RecordKind,
    payload: JSONObject,
    base: String
) {
    work(scope, busy, message) {
        saveBatch(kind, payload, batch, onSaved, activity, db, owner, programme, base, message)
    }
}

// Opening a batch resumes the draft's section when there is a draft.
fun openBatch(
    batch: JSONObject,
    draft: FieldRecord?,
    initialSection: String,
    selectedBatch: MutableState<JSONObject?>,
    classFilter: MutableState<String>,
    section: MutableState<String>
) {
    // Unlike selectBatch, this leaves the selected class, detail, fix and message as they were.
    selectedBatch.value = batch
    classFilter.value = "All"
    // With no draft the batch always opens on Overview; with a draft the caller's initialSection
    // is shown instead.
    section.value = if (draft == null) "Overview" else initialSection
}

/**
 * Changes only the batch, so the filter, section and any open class carry over.
 */
fun pickBatch(batch: JSONObject, selectedBatch: MutableState<JSONObject?>) {
    selectedBatch.value = batch
}

@Composable
fun batchSummary(batch: JSONObject, allClasses: List<JSONObject>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(batch.label("title", "batchName"), fontWeight = FontWeight.Bold)
        Text(batch.label("status") + " \u00b7 " + batch.label("venue"), color = teal, fontSize = 12.sp)
        // The count includes only entries in allClasses whose batchId equals this batch's number,
        // so classes of other batches are left out.
        Text("${allClasses.count { it.optInt("batchId") == batch.number("id", "batchId") }} classes", fontSize = 12.sp)
    }
}

fun closeBatch(selectedBatch: MutableState<JSONObject?>) {
    selectedBatch.value = null
}

fun showBatchSettings(section: MutableState<String>) {
    section.value = "Batch settings"
}

fun submitClasses(
    classes: List<JSONObject>,
    api: FieldApiClient,
    programme: Programme,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    work(scope, busy, message) { downloadClasses(classes, api, programme, db, owner, message) }
}

/**
 * Carries the draft, initialSection and section on to openClassWithSection, which openClassRow does not.
 */
fun openClass(
    row: JSONObject,
    draft: FieldRecord?,
    initialSection: String,
    classNavigation: Boolean,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject>,
    selected: MutableState<JSONObject?>,
    gps: MutableState<CaptureFix?>,
    catalog: MutableState<JSONObject>,
    section: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    work(scope, busy, message) {
        openClassWithSection(
            row, draft, initialSection, classNavigation, activity, owner, db, cachedAt, api, programme,
            detail, selected, gps, catalog, section
        )
    }
}

/**
 * The same as openClass but without draft or section handling, for opening a class straight from
 * its row.
 */
fun openClassRow(
    row: JSONObject,
    classNavigation: Boolean,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject>,
    selected: MutableState<JSONObject?>,
    gps: MutableState<CaptureFix?>,
    catalog: MutableState<JSONObject>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    work(scope, busy, message) {
        openClass(
            row, classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog
        )
    }
}

/**
 * Returns a string, not a number: updatedAt, else createdAt, with a space swapped for T, else the
 * fixed epoch string. The descending sort therefore compares these strings character by character.
 */
fun JSONObject.updatedMillis() = optString("updatedAt").ifBlank { optString("createdAt") }.replace(" ", "T").ifBlank { "1970-01-01T00:00:00Z" }

/*
 * Shared building blocks for a training-class workspace: a class card, resets of the section,
 * message and selection state, rules for which tools are enabled, and tool navigation. The
 * long-running actions, class navigation and saving a record, build their block first and hand it
 * to work together with the shared scope, busy flag and message state. Tools in the UPBOCW
 * programme are gated by the busy flag, the class stage and allowed checks for each RecordKind.
 * The EPEP live stream opens only for a running class with no local end event, and participant
 * saves all go through save with a fixed record kind.
 */
// Class card: title, class day, date, status and venue.
@Composable fun classRowContent(row: JSONObject) = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
    Text(label(row, "title", "batchName"), fontWeight = FontWeight.Bold)
    // optInt gives 0 when "day" is missing or not numeric, so a card without a day reads "Class
    // 0".
    Text(
        "Class ${row.optInt("day")} · ${label(row, "date")} · ${label(row, "status")}",
        color = teal, fontSize = 12.sp,
    )
    Text(label(row, "venue"), fontSize = 12.sp)
}

/**
 * Returns the workspace to its "Overview" section and empties the message, so no earlier status
 * text carries over.
 */
fun resetOverview(section: MutableState<String>, message: MutableState<String>) {
    section.value = "Overview"
    message.value = ""
}

fun clearSelection(
    selected: MutableState<JSONObject?>,
    detail: MutableState<JSONObject>,
    gps: MutableState<CaptureFix?>,
) {
    selected.value = null
    // detail becomes an empty JSONObject rather than null, while selected and gps become null, so
    // code reading detail after a clear sees an object with no keys.
    detail.value = JSONObject()
    gps.value = null
}

/**
 * The selection load runs as work's block, so it reads the selection as it stands when work runs.
 */
fun runClassNavigation(
    selected: MutableState<JSONObject?>, classNavigation: Boolean,
    activity: Activity, owner: String, db: FieldDatabase,
    cachedAt: MutableLongState, api: FieldApiClient, programme: Programme,
    detail: MutableState<JSONObject>, gps: MutableState<CaptureFix?>,
    catalog: MutableState<JSONObject>, scope: CoroutineScope,
    busy: MutableState<Boolean>, message: MutableState<String>,
) = work(
    scope, busy, message,
    { nativeTrainingWorkspaceSelectionLoad(selected, classNavigation, activity, owner, db, cachedAt, api,
        programme, detail, gps, catalog) },
)

/**
 * message is passed both into the saved-record block and to work, so both write to the same status
 * text.
 */
fun runSavedRecord(
    activity: Activity, owner: String, saved: FieldRecord,
    onSaved: () -> Unit, message: MutableState<String>,
    db: FieldDatabase, uncertain: MutableState<Boolean>,
    scope: CoroutineScope, busy: MutableState<Boolean>,
) = work(
    scope, busy, message,
    { saveReconciledRecord(activity, owner, saved, onSaved, message, db, uncertain) },
)

internal fun toolEnabled(
    programme: Programme, classStage: String, busy: MutableState<Boolean>,
    records: List<FieldRecord>, classId: Int, currentDraft: FieldRecord?, anchoredNow: Instant,
    selected: MutableState<JSONObject?>, cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>, batchId: Int, title: String,
): Boolean {
    // Every tool is enabled for programmes other than UPBOCW, and the busy flag does not apply to
    // them.
    if (programme != Programme.UPBOCW) return true
    // While a job is running, all UPBOCW tools are disabled.
    if (busy.value) return false
    // The first branch that matches wins. For the else branch, optBoolean returns false when
    // "paidLocked" is absent, so a class without that key counts as unlocked.
    return when {
        // Readiness prevents opening setup work for a class that has not actually begun.
        title in bocwActivityPages -> classStage != "Scheduled"
        // The schedule and external-batch tools depend only on whether allowed accepts their
        // record kind for this class.
        title == "Class schedule" -> allowed(
            records, classId, programme, currentDraft, anchoredNow, selected, cachedAt,
            detail, catalog, batchId, RecordKind.SET_CLASS_DATE,
        )
        title == "External batch" -> allowed(
            records, classId, programme, currentDraft, anchoredNow, selected, cachedAt,
            detail, catalog, batchId, RecordKind.SET_EXTERNAL_BATCH_CODE,
        )
        // The && short-circuits: with classStage "Running", "Complete training" returns false and
        // allowed is never called.
        title == "Complete training" -> classStage == "Ended" && allowed(
            records, classId, programme, currentDraft, anchoredNow, selected, cachedAt,
            detail, catalog, batchId, RecordKind.COMPLETE_CLASS,
        )
        // Other tools close once the class is completed, cancelled or paid-locked.
        else -> classStage !in listOf("Completed", "Cancelled") &&
            selected.value!!.optBoolean("paidLocked") == false
    }
}

/**
 * Only the EPEP "Live stream" tool gets special handling; every other title, including "Live
 * stream" in another programme, just becomes the current section.
 */
internal fun navigateTool(
    programme: Programme, title: String, selected: MutableState<JSONObject?>,
    records: List<FieldRecord>, classId: Int, cachedAt: MutableLongState,
    liveScreen: MutableState<Boolean>, message: MutableState<String>,
    section: MutableState<String>,
) = if (programme == Programme.EPEP && title == "Live stream") {
    // The live screen opens only while the class is running and no local end event exists.
    if (selected.value!!.optString("status") == "Running" &&
        !NativeQueue.localEvent(records, RecordKind.CLASS_END, classId, cachedAt.longValue)
    ) {
        // Opening the live screen leaves section unchanged.
        liveScreen.value = true
    } else {
        // When the conditions fail, only the message is set and the section stays where it was.
        message.value = "Live streaming is available after Start Class is synced " +
            "and before End Class. Refresh this class when online."
    }
} else {
    section.value = title
}

/**
 * The enabled look comes from enabled alone; programme and classStage change only the label
 * text.
 */
@Composable internal fun toolContent(
    icon: ImageVector, enabled: Boolean, sectionColours: Map<String, Color>,
    title: String, programme: Programme, classStage: String,
) {
    Column(
        Modifier, horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A title with no entry in sectionColours is tinted teal when enabled, and Gray when
        // disabled.
        Icon(icon, null, tint = if (enabled) sectionColours[title] ?: teal else Color.Gray)
        Spacer(Modifier.height(6.dp))
        // For UPBOCW, the "Evidence" tool is labelled "Class media"; other titles show as given.
        Text(
            if (programme == Programme.UPBOCW && title == "Evidence") "Class media"
            else title,
            color = if (enabled) MaterialTheme.colorScheme.onSurface else Color.Gray,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
        // Example: an activity page while the class is "Scheduled" shows "Start class first",
        // while a disabled "Class schedule" shows "Unavailable".
        if (programme == Programme.UPBOCW && !enabled) {
            // The label explains why the tool is unavailable.
            Text(
                if (title in bocwActivityPages && classStage == "Scheduled")
                    "Start class first" else "Unavailable",
                color = Color.Gray, fontSize = 10.sp,
            )
        }
    }
}

/**
 * No import happens here; it only marks PARTICIPANT_IMPORT as the task awaiting confirmation.
 */
fun importParticipants(taskConfirm: MutableState<RecordKind?>) {
    taskConfirm.value = RecordKind.PARTICIPANT_IMPORT
}

/**
 * Passes every argument through to save unchanged and inserts RecordKind.PARTICIPANT between busy
 * and payload, so the argument order must stay in step with save's parameters.
 */
fun saveParticipantPayload(
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    activity: Activity,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    selected: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    payload: JSONObject,
    base: String,
    id: String?,
) = save(
    classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain,
    records, anchoredNow, selected, cachedAt, detail, catalog,
    db, owner, message, taskConfirm, scope, busy, RecordKind.PARTICIPANT,
    payload, base, id,
)

/*
 * Routes each kind of training workspace edit to one caller-supplied save callback, with each
 * helper fixing the record kind and choosing the base revision. Attendance and evidence pass null
 * so the saver's default applies, while deletes, topics and feedback pass a stored revision. The
 * two card composables hand a matching draft and a read-only flag to their entry forms and send
 * submitted payloads through these same helpers.
 */
/** Saves a workspace record; a null base revision keeps the saver's own default. */
internal typealias WorkspaceSave = (kind: RecordKind, payload: JSONObject, base: String?) -> Unit

/**
 * optString returns an empty string for a missing key, so a person without a stored revision still
 * sends a non-null base and the saver's default is not used.
 */
internal fun deleteParticipant(person: JSONObject, save: WorkspaceSave) {
    save(RecordKind.PARTICIPANT_DELETE, personPayload(person), person.optString("serverRevision"))
}

/**
 * Only records which task awaits confirmation; nothing is saved here.
 */
internal fun confirmAttendanceImport(taskConfirm: MutableState<RecordKind?>) {
    taskConfirm.value = RecordKind.ATTENDANCE_IMPORT
}

internal fun saveAttendance(payload: JSONObject, save: WorkspaceSave) {
    save(RecordKind.ATTENDANCE, payload, null)
}

internal fun saveAttendanceWithRevision(
    programme: Programme,
    detail: MutableState<JSONObject>,
    payload: JSONObject,
    save: WorkspaceSave
) {
    // SM attendance rows carry their own server revision per participant.
    val revision = if (programme == Programme.SM) {
        // optInt yields 0 for a missing key, so a payload without participantId matches the first
        // row whose id is 0 or absent. When nothing matches, the empty-string fallback applies.
        detail.value.rows("attendance")
            .firstOrNull { it.optInt("participantId") == payload.optInt("participantId") }
            ?.optString("serverRevision")
            ?: ""
    } else {
        ""
    }
    // The base is never null here, so unlike saveAttendance this call never falls back to the
    // saver's default.
    save(RecordKind.ATTENDANCE, payload, revision)
}

internal fun saveTopics(detail: MutableState<JSONObject>, payload: JSONObject, save: WorkspaceSave) {
    save(RecordKind.TOPICS, payload, detail.value.optString("topicsRevision"))
}

internal fun saveFeedback(payload: JSONObject, base: String, save: WorkspaceSave) {
    save(RecordKind.FEEDBACK, payload, base)
}

internal fun saveEvidence(payload: JSONObject, save: WorkspaceSave) {
    save(RecordKind.EVIDENCE, payload, null)
}

@Composable
internal fun ColumnScope.FeedbackCardContent(
    detail: MutableState<JSONObject>,
    people: List<JSONObject>,
    programme: Programme,
    currentDraft: FieldRecord?,
    readOnly: Boolean,
    allowed: (RecordKind) -> Boolean,
    localRows: List<FieldRecord>,
    cachedAt: MutableLongState,
    save: WorkspaceSave
) {
    // A draft is passed only when its kind is FEEDBACK. The form is read-only if the workspace is,
    // or if feedback is not allowed.
    FeedbackEntry(
        detail.value,
        people,
        programme,
        currentDraft?.takeIf { it.kind == RecordKind.FEEDBACK },
        readOnly || !allowed(RecordKind.FEEDBACK),
        localRows,
        cachedAt.longValue
    ) { payload, base ->
        saveFeedback(payload, base, save)
    }
}

@Composable
internal fun ColumnScope.EvidenceCardContent(
    activity: Activity,
    detail: MutableState<JSONObject>,
    programme: Programme,
    currentDraft: FieldRecord?,
    readOnly: Boolean,
    allowed: (RecordKind) -> Boolean,
    db: FieldDatabase,
    owner: String,
    localRows: List<FieldRecord>,
    cachedAt: MutableLongState,
    save: WorkspaceSave
) {
    // A draft is reused only when its kind is EVIDENCE, and cachedAt is read once per composition.
    EvidenceEntry(
        activity,
        detail.value,
        programme,
        currentDraft?.takeIf { it.kind == RecordKind.EVIDENCE },
        readOnly || !allowed(RecordKind.EVIDENCE),
        true,
        db,
        owner,
        localRows,
        cachedAt.longValue
    ) { payload ->
        saveEvidence(payload, save)
    }
}

/*
 * Shows up to two dialogs driven by caller-owned MutableState holders: an out-of-range GPS warning
 * whenever distanceWarning is set, and a save confirmation whenever taskConfirm holds a record
 * kind. On confirmation, a JSON payload is built, the GPS fix is attached for class start or end,
 * and the result is passed to save; any failure becomes the message text.
 */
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

/*
 * Builds the participant form from the server detail JSON and an optional local draft, then lists
 * the existing participants below it. The record being edited lives in editing, where null means a
 * new participant. The field values, attachment and delete-dialog flag are keyed on that record,
 * so loading a different one rebuilds them. Field layout comes from the detail's fieldRules, or
 * from a default built from labels. Saving and deleting go out through the save and delete
 * callbacks. Picking a card hands editing and formStart to editParticipant.
 */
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

/*
 * Builds the participant entry form for a training workspace, then validates and saves what was
 * entered. Form values live in a shared SnapshotStateMap keyed by rule keys, which both entryField
 * and saveParticipant read and write. entryField draws one rule either as a choice list, when the
 * detail has options for it, or as a text field. Photo picking passes the chosen uri to
 * importImage in a coroutine, and the result comes back only through the callbacks.
 * saveParticipant checks the mandatory rules, hands the payload to onSave, and resets the editing
 * state, the values and the attachment only after that succeeds.
 */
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
    serverCurrent: JSONObject?,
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
        // The revision comes from serverCurrent first, then from editing, and is otherwise empty; localId
        // is passed only when it is non-blank, so a new entry gets null.
        onSave(payload, serverCurrent?.optString("serverRevision") ?: editing?.optString("serverRevision").orEmpty(), editing?.optString("localId")?.takeIf(String::isNotBlank))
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

/*
 * Compose pieces for removing a participant from a batch and for picking a participant. The Remove
 * button in the delete confirmation copies the entry being edited and overlays the server copy's
 * serverRevision when a server copy exists. It passes that copy to the delete callback, then
 * closes the confirmation and clears the form, while Cancel only closes the confirmation. Editing,
 * entered values, attachment and confirmation are caller-owned states shared by these functions.
 * Starting an edit sets the editing state before the form is scrolled into view.
 */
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

/*
 * Renders a checklist of topics, each with nested detail checkboxes, and sends the ticked ids back
 * through the save callback. Two id-keyed state maps hold topic and detail ticks. Each tick starts
 * from the saved draft payload when it has the matching key, and otherwise from the row's own
 * "selected" flag.
 */
@Composable
internal fun TopicEntry(detail: JSONObject, draft: FieldRecord?, busy: Boolean, save: (JSONObject) -> Unit) {
    val original = draft?.let { JSONObject(it.payload) }
    val topics = rows(detail, "topics")
    // Keyed on the detail object and draft id, so opening another draft or detail rebuilds the
    // ticks instead of keeping stale ones.
    val selected = remember(detail, draft?.id) {
        mutableStateMapOf<Int, Boolean>().also { state ->
            topics.forEach { topic ->
                val id = number(topic, "id", "topicId")
                state[id] = original.topicChecked("topicIds", id, topic.optBoolean("selected"))
            }
        }
    }
    val sub = remember(detail, draft?.id) {
        mutableStateMapOf<Int, Boolean>().also { state ->
            topics.flatMap { rows(it, "details") }.forEach { item ->
                val id = number(item, "id", "detailId")
                state[id] = original.topicChecked("detailIds", id, item.optBoolean("selected"))
            }
        }
    }
    topics.forEach { topic ->
        val id = number(topic, "id", "topicId")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = selected[id] == true, onCheckedChange = { selected[id] = it })
            Text(label(topic, "title"), modifier = Modifier.weight(1f))
        }
        // Unticking a topic hides its details but leaves their entries in sub, so ticking it again
        // restores the earlier detail choices.
        if (selected[id] == true) rows(topic, "details").forEach { item ->
            val detailId = number(item, "id", "detailId")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = sub[detailId] == true,
                    onCheckedChange = { sub[detailId] = it },
                    enabled = !item.optBoolean("alreadyTaught")
                )
                Text(label(item, "description"), modifier = Modifier.weight(1f), fontSize = 12.sp)
            }
        }
    }
    FieldButton({
        // Only details of the ticked topics are sent along
        val chosen = topics.filter { selected[number(it, "id", "topicId")] == true }
        val topicIds = chosen.map { number(it, "id", "topicId") }
        val detailIds = chosen.flatMap { rows(it, "details") }
            .map { number(it, "id", "detailId") }
            .filter { sub[it] == true }
        // Example: topic 1 is ticked with detail 11 ticked and detail 10 not, and topic 2 is
        // unticked with detail 20 ticked; this sends topicIds [1] and detailIds [11].
        save(JSONObject().put("topicIds", JSONArray(topicIds)).put("detailIds", JSONArray(detailIds)))
    }, enabled = !busy && topics.isNotEmpty()) { Text("Save Topics") }
}

// Whether the saved payload lists the id under the key; without a saved list the fallback applies
private fun JSONObject?.topicChecked(key: String, id: Int, fallback: Boolean): Boolean {
    val existing = this ?: return fallback
    // Only a missing key falls back; a saved empty array leaves every row unticked.
    val array = existing.optJSONArray(key) ?: return fallback
    return (0 until array.length()).any { array.optInt(it) == id }
}

/*
 * Builds a field-training screen that shows delivery feedback per participant and saves a topic
 * selection as JSON. FeedbackEntry merges downloaded feedback with locally stored FEEDBACK
 * records, counts fully rated participants and buckets their rounded average scores. It then
 * composes a card per participant in batches, seeding each card's editable ratings and notes from
 * the draft or merged answer. Edits flow back through the save callback; saveTopicSelection
 * serialises the checked topic and detail IDs through its own save callback.
 */
// Saves the selected topics together with the selected details of those topics.
private fun saveTopicSelection(
    selected: SnapshotStateMap<Int, Boolean>,
    topics: List<JSONObject>,
    save: (JSONObject) -> Unit,
    sub: SnapshotStateMap<Int, Boolean>,
) {
    // Only entries mapped to true count as selected, so unchecked keys that remain in the map are
    // ignored.
    val ids = selected.filter { it.value }.keys
    val details = topics.filter { it.number("id", "topicId") in ids }.flatMap { it.rows("details") }
    val detailIds = details.map { it.number("id", "detailId") }
    // A detail ID is kept only if its topic is selected and it is checked in sub, so checked
    // details under unchecked topics are dropped.
    val picked = detailIds.filter { sub[it] == true }
    save(
        JSONObject()
            .put("topicIds", JSONArray(ids.toList()))
            .put("detailIds", JSONArray(picked)),
    )
}

@Composable
fun FeedbackEntry(
    detail: JSONObject,
    people: List<JSONObject>,
    programme: Programme,
    draft: FieldRecord?,
    busy: Boolean,
    records: List<FieldRecord> = emptyList(),
    downloadedAt: Long = 0L,
    save: (JSONObject, String) -> Unit,
) {
    val questions = detail.rows("questions")
    // Feedback records not yet acknowledged by the server are overlaid on the
    // downloaded feedback.
    val pending = records.filter {
        // Synced records count only when acknowledged after the download time, since older ones
        // are taken to be in the downloaded data already; sorting by updatedAt lets the newest
        // record for a participant overwrite earlier ones in the loop below.
        it.kind == RecordKind.FEEDBACK && it.state !in listOf(DeliveryState.LOCAL_ONLY, DeliveryState.NEEDS_REVIEW) &&
            (it.state != DeliveryState.SYNCED || it.acknowledgedAt > downloadedAt)
    }.sortedBy { it.updatedAt }
    // A missing participantId reads as 0, so all such downloaded rows share the key "0" and only
    // the last survives.
    val answers = detail.rows("feedback").associateBy { it.optInt("participantId").toString() }.toMutableMap()
    for (record in pending) {
        val payload = JSONObject(record.payload)
        val participant = payload.optInt("participantId")
        // Records without a server-assigned participant ID are keyed by their local ID.
        val key = if (participant > 0) participant.toString() else payload.optString("participantLocalId")
        answers[key] = payload
    }
    val original = draft?.let { JSONObject(it.payload) }
    val ratings = people.mapNotNull { person -> answers[feedbackPersonKey(person)]?.optJSONObject("ratings") }
    // A participant counts as completed only when every question has a score in 1..5; with no
    // questions, nobody is completed.
    val completed = ratings.filter { rating -> questions.isNotEmpty() && questions.all { rating.optInt(it.number("id", "questionId").toString()) in 1..5 } }
    // The average is rounded half up: scores 4, 5, 4 give 13 / 3 = 4.33, plus 0.5 floors to 4,
    // while 4 and 5 give 4.5 + 0.5 = 5.
    val ratedScores = completed.map { rating -> questions.sumOf { question -> rating.optInt(question.number("id", "questionId").toString()) }.let { total -> floor((total.toDouble() / questions.size) + 0.5).toInt() } }
    Text("Feedback submitted: ${completed.size} / ${people.size}", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    val lowRatedCount = ratedScores.count { it in 1..3 }
    val fourStarCount = ratedScores.count { it == 4 }
    val fiveStarCount = ratedScores.count { it == 5 }
    Text("Average rating · 1–3 ★: $lowRatedCount   4 ★: $fourStarCount   5 ★: $fiveStarCount", fontSize = 13.sp)
    // Only the first `count` participants are composed; the count is reset when
    // the class changes.
    val classId = detail.optJSONObject("class")?.optInt("classId")
    val count = remember(classId) { mutableIntStateOf(10) }
    people.take(count.intValue).forEach { person ->
        key(feedbackPersonKey(person)) {
            val key = feedbackPersonKey(person)
            val previous = answers[key]
            // The draft only replaces the answers of the participant it belongs to.
            val current = if (original != null && (original.optInt("participantId").toString() == key || original.optString("participantLocalId") == key)) original else previous
            // Keying on the serialised answer rebuilds the editable state whenever the draft or
            // merged answer changes, discarding unsaved edits; scores outside 1..5 are skipped.
            val ratings = remember(current?.toString()) {
                mutableStateMapOf<String, Int>().apply {
                    current?.optJSONObject("ratings")?.let { source ->
                        source.keys().forEach { questionId ->
                            val score = source.optInt(questionId)
                            if (score in 1..5) this[questionId] = source.optInt(questionId)
                        }
                    }
                }
            }
            val notes = remember(current?.toString()) { mutableStateOf(current?.label("notes", "comment").orEmpty()) }
            // The note length limit depends only on the programme: 1000 characters for UPBOCW,
            // 2000 otherwise.
            val limit = if (programme == Programme.UPBOCW) 1000 else 2000
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                FeedbackEntryContent(
                    questions = questions,
                    busy = busy,
                    notes = notes,
                    limit = limit,
                    save = { base, payload -> save(payload, base) },
                    person = person,
                    ratings = ratings,
                    detail = detail,
                    base = previous?.optString("serverRevision").orEmpty())
            }
        }
    }
    if (count.intValue < people.size) {
        // Remembering the lambda against the count state keeps the same click handler across
        // recompositions; the button only appears while some participants are still not composed.
        val more: () -> Unit = remember(count) { { loadMoreFeedback(count) } }
        FieldOutlinedButton(onClick = more) {
            moreFeedbackLabel(
                people = people,
                count = count,
                scope = this)
        }
    }
}

/*
 * Renders a feedback form for one person: a name header, a row of five rating buttons for each
 * question, a length-capped notes field and a save button. The caller owns the rating and notes
 * state, so taps and edits write straight into that state and trigger recomposition. Saving builds
 * a fresh JSON payload naming the participant, with the ratings and notes, then hands it to save
 * together with base.
 */
// Participant id when it is positive, otherwise the local id.
internal fun feedbackPersonKey(p: JSONObject): String = number(p, "id", "participantId").takeIf { it > 0 }?.toString() ?: p.optString("localId")

/**
 * Ratings are keyed by the question number's string form, so any other code that fills the ratings
 * map must use that same form for its keys.
 */
@Composable
internal fun FeedbackEntryContent(
    person: JSONObject,
    questions: List<JSONObject>,
    ratings: SnapshotStateMap<String, Int>,
    notes: MutableState<String>,
    detail: JSONObject,
    base: String,
    limit: Int,
    busy: Boolean,
    save: (String, JSONObject) -> Unit,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Outlined.Person, null); Text(label(person, "name"), fontWeight = FontWeight.Bold, fontSize = 20.sp)
        }
        questions.forEach { q ->
            val qid = number(q, "id", "questionId").toString()
            Text(label(q, "text", "textEn"), fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                (1..5).forEach { n ->
                    IconButton({ ratings[qid] = n }, Modifier.size(44.dp), enabled = !busy) {
                        // The map holds one value per question, so tapping another button replaces
                        // the earlier rating and only that button gets the primaryContainer
                        // highlight.
                        Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(if (ratings[qid] == n) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                            // Ratings 4 and 5 show thumbs up, 3 shows a bold text box, and 1 and 2
                            // show thumbs down.
                            if (n > 3) Icon(Icons.Outlined.ThumbUp, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
                            else if (n == 3) Text("", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            else Icon(Icons.Outlined.ThumbDown, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(24.dp))
                        }
                    }
                }
            }
        }
        // An edit that would push the notes past limit is rejected outright rather than cut short:
        // with limit 10 and 8 characters typed, a 5-character paste leaves the text as it was.
        OutlinedTextField(notes.value, { if (it.length <= limit) notes.value = it }, placeholder = { Text(TextKey.NOTES.text()) }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
        // Save stays disabled while busy or when there are no questions, and also while any
        // question has no rating, because a missing key yields null and fails the 1..5 check.
        FieldButton(
            {
                // The payload names the person by participantId, or participantLocalId while unsynced.
                save(base, personPayload(person).put("ratings", JSONObject(ratings.toMap())).put("notes", notes.value))
            },
            enabled = !busy && questions.isNotEmpty() && questions.all { ratings[number(it, "id", "questionId").toString()] in 1..5 },
        ) {
            Text(TextKey.SAVE_FEEDBACK.text())
        }
    }
}

/*
 * Renders a feedback form for each training participant, with up to five star-rated questions and
 * a short note, and passes each filled form to the caller's save callback. Participants appear in
 * pages of ten. Each participant's ratings and note are Compose state remembered inside that
 * participant's column.
 */
@Composable
fun FeedbackEntry(
  people: List<JSONObject>,
  trainingId: String,
  detail: JSONObject,
  save: (JSONObject, String) -> Unit
) {
  // Starts at ten and grows by ten per tap; take simply returns the whole list once count passes
  // its size.
  var count by remember { mutableIntStateOf(10) }
  people.take(count).forEach { person ->
    val id = person["id"].toString()
    Column {
      // Ratings and the note are kept per participant.
      val ratings = remember { mutableStateMapOf<String, Int>() }
      var notes by remember { mutableStateOf("") }
      Text(
        label(person, "name"),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold
      )
      // Keeps questions whose questionType is feedback and whose trainingIds list contains this
      // training; a missing or non-list trainingIds counts as empty, so that question is dropped.
      val questions =
        rows(detail, "questions")
          .filter { "" + it["questionType"] == "feedback" && trainingId in (it["trainingIds"] as? List<*> ?: emptyList<Any?>()) }
          .take(5)
      questions.forEach { question ->
        val questionId = "" + (question["id"] ?: question["questionId"] ?: "")
        Text(label(question, "text", "textEn"), style = MaterialTheme.typography.labelMedium)
        Row {
          (1..5).forEach { score ->
            IconButton(
              onClick = { ratings[questionId] = score }) {
              Icon(
                if (score <= (ratings[questionId] ?: 0)) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                contentDescription = label(person, "name") + " / " + label(question, "text", "textEn") + " / " + score + " stars",
                tint = if (score <= (ratings[questionId]
                    ?: 0)
                ) Color(0xFFE2A600) else Color.Gray
              )
            }
          }
        }
      }
      OutlinedTextField(
        notes,
        { notes = it.take(280) },
        label = { Text("Optional note") },
        modifier = Modifier.fillMaxWidth(),
        minLines = 1,
        maxLines = 2
      )
      Button(
        {
          // The note is sent under both notes and comment; the revision is the serverRevision of
          // the feedback row whose participantId matches this person's id, or an empty string.
          save(personPayload(person)
            .put("ratings", JSONObject(ratings.toMap()))
            .put("notes", notes)
            .put("comment", notes),
            rows(detail, "feedback")
              .firstOrNull { it.optInt("participantId").toString() == id }
              ?.optString("serverRevision")
              ?: ""
          )
        },
        Modifier
          .fillMaxWidth()
          .padding(top = 6.dp),
        enabled = ratings.isNotEmpty() || notes.isNotBlank()
      ) {
        Text("Save")
      }
    }
  }
  OutlinedButton({ count += 10 }, Modifier.fillMaxWidth()) {
    Icon(Icons.Outlined.ExpandMore, null)
    // With 25 people and count 10 this shows 15 remaining.
    Text("Show 10 more (${people.size - count} remaining)")
  }
}

/*
 * Renders an evidence form that selects an evidence type, attaches one photo or video from the
 * camera or a document picker, takes length-capped notes, and passes a JSON payload to the
 * caller's save callback. A draft's payload seeds the remembered form state, which is keyed on the
 * draft id, so switching drafts resets the form. When a preview database is given, attendance
 * sheet cards are drawn below the form. For EPEP, a two-column grid also merges server evidence
 * with local records. Otherwise, server evidence is listed as read-only badges or text lines.
 */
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
                color = teal,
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
        Text("SM videos must be no longer than 60 seconds.", color = teal, fontSize = 12.sp)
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
                                    tint = teal,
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
                    bocwGreen,
                    Icons.Outlined.CloudDone,
                )
                if (btext(it, "notes").isNotBlank()) Text(btext(it, "notes"), fontSize = 12.sp)
            } else {
                // Other programmes get a single plain line per server row, without notes.
                Text("${label(it, "type", "evidenceType")} · saved on server", color = teal, fontSize = 12.sp)
            }
        }
    }
}

/*
 * Compose controls for attaching one piece of evidence (a photo, a video or a signed attendance
 * sheet) to a record, plus a panel that sets an offline draft beside the current server record.
 * All state lives in MutableState holders that the caller passes in. The kind selector, the
 * picker, the camera and the save button all read and write the same kind and file holders.
 * Launcher results go through cameraResult and pickerResult, which start the import coroutines
 * that fill the file holder. saveEvidence then wraps the selected file with the kind and notes,
 * hands the result to the caller and clears the selection.
 */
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

/*
 * Renders a read-only review card comparing a saved draft with the downloaded server record. It
 * shows the draft's message and its non-blank fields, then counts of its ratings and topics. It
 * then shows the same keys from the server record, or a refresh prompt when none matched.
 */
// Shows the saved draft's values next to the current downloaded server record.
@Composable
fun DraftComparisonContent(draft: FieldRecord, keys: List<String>, saved: JSONObject, current: JSONObject?) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Review saved work", fontWeight = FontWeight.Bold)
        if (draft.message.isNotBlank()) Text(draft.message, fontSize = 12.sp)
        Text("Your saved draft", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        // Keys keep the caller's order. A camelCase key becomes spaced words, so topicName shows
        // as topic Name, and each value is cut to 180 characters.
        keys.filter { saved.label(it).isNotBlank() }.forEach { key ->
            Text("${key.replace(Regex("([a-z])([A-Z])"), "$1 $2")}: ${saved.label(key).take(180)}", fontSize = 12.sp)
        }
        // Ratings and topics show only as counts, and no line appears when the entry is missing or
        // of another JSON type.
        saved.optJSONObject("ratings")?.let { Text("Feedback: ${it.length()} answers", fontSize = 12.sp) }
        saved.optJSONArray("topicIds")?.let { Text("Topics selected: ${it.length()}", fontSize = 12.sp) }
        Text("Current downloaded server record", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        // A null current record means no match, so no server values are listed.
        if (current == null) Text("No matching record in the downloaded list. Refresh before correcting an existing server entry.", fontSize = 12.sp)
        else keys.filter { current.label(it).isNotBlank() }.forEach { key ->
            Text("${key.replace(Regex("([a-z])([A-Z])"), "$1 $2")}: ${current.label(key).take(180)}", fontSize = 12.sp)
        }
        Text("Review these values before saving. A correction uses the latest downloaded server revision; your saved draft is retained until you submit it.", color = teal, fontSize = 12.sp)
    }
}

/*
 * Renders a reschedule form for one training class and builds the JSON used to preview and save
 * the change. The user picks one date, a scope, a reason id and remarks. The preview button sends
 * a plan body through the suspend preview callback and keeps the plan it returns. Any edit to the
 * form drops that plan, so the impact rows and the save button only appear for a plan that matches
 * the current inputs. The busy flag disables the reason picker, preview and save while the caller
 * is working.
 */
// Builds the request bodies for the reschedule preview and save calls.
private object NativeTrainingReschedulePolicy {
    /**
     * Both ends of the affected range get the same date, so a plan always covers a single day. The
     * null fields are sent as JSON null rather than left out.
     */
    fun planBody(
        trainingClassId: Int,
        date: String,
        reasonCode: String,
        reason: String,
        remarks: String,
        scope: String,
    ): JSONObject = JSONObject()
        .put("affectedDateFromDate", date)
        .put("affectedDateToDate", date)
        .put("reason", reason)
        .put(
            "rescheduleReason",
            JSONObject()
                .put("id", trainingClassId)
                .put("afterClassDevelopment", JSONObject.NULL)
                .put("reasonCode", reasonCode)
                .put("reason", reason)
                .put("labourLeaveScheme", JSONObject.NULL)
                .put("remarks", remarks),
        )
        .put("applyScope", scope)

    /**
     * Only the f2fProposal object is carried over from the preview plan, and only when the plan
     * has one. The date, reason and scope are written again from the form values.
     */
    fun saveBody(plan: JSONObject, date: String, reason: String, remarks: String, scope: String): JSONObject {
        val f2f = plan.optJSONObject("f2fProposal")
        val payload = if (f2f == null) JSONObject() else JSONObject().put("f2fProposal", f2f)
        return payload.put("affectedDateFromDate", date).put("affectedDateToDate", date).put("reason", reason)
            .put("applyScope", scope)
    }
}

@Composable
internal fun RescheduleEntry(detail: JSONObject, classId: Int, busy: Boolean, preview: suspend (JSONObject) -> JSONObject, save: (JSONObject) -> Unit) {
    // The form fields start over whenever another class is shown.
    var date by remember(classId) { mutableStateOf("") }
    var remaining by remember(classId) { mutableStateOf(false) }
    var reason by remember(classId) { mutableStateOf("") }
    var remarks by remember(classId) { mutableStateOf("") }
    var plan by remember(classId) { mutableStateOf<JSONObject?>(null) }
    // Loading and error are not keyed by class, so they carry over when another class is shown.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val reasons = detail.optJSONArray("rescheduleReasons") ?: JSONArray()

    Text("Reschedule classes", fontWeight = FontWeight.Bold)

    // Every input edit clears plan, which hides the impact rows and the save button until a new
    // preview runs.
    OutlinedTextField(
        date,
        { date = it; plan = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("New date (YYYY-MM-DD)") },
    )

    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(remaining, { remaining = it; plan = null })
        Text("Move remaining scheduled classes")
    }

    var expanded by remember { mutableStateOf(false) }
    Box {
        FieldOutlinedButton(
            { expanded = true },
            enabled = !busy,
        ) {
            Text(reason.ifBlank { "Select reason" })
        }

        DropdownMenu(expanded, { expanded = false }) {
            reasons.objectValues().forEach {
                // The label falls back from name to reasonName. Picking an item stores its id as
                // text, which the button then shows and which fills both reasonCode and reason in
                // the plan body.
                DropdownMenuItem(
                    text = { Text(it.stringAt("name", it.stringAt("reasonName"))) },
                    onClick = {
                        reason = it.intAt("id").toString()
                        expanded = false
                        plan = null
                    },
                )
            }
        }
    }

    OutlinedTextField(
        remarks,
        { remarks = it; plan = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Reason remarks") },
    )

    FieldOutlinedButton(
        {
            plan = null
            error = ""
            loading = true
            // The preview runs in the composition's coroutine scope. runCatching turns any thrown
            // failure into the error text, using a fixed message when the exception has none.
            scope.launch {
                runCatching {
                    // With the checkbox ticked the scope is MARK_SCHEDULED, otherwise THIS_DAY.
                    // The save body repeats the same choice.
                    preview(
                        NativeTrainingReschedulePolicy.planBody(
                            classId,
                            date,
                            reason,
                            reason,
                            remarks,
                            if (remaining) "MARK_SCHEDULED" else "THIS_DAY",
                        ),
                    )
                }
                    .onSuccess { plan = it }
                    .onFailure { error = it.message ?: "Reschedule preview failed." }
                // Cleared after either outcome, so the button becomes usable again.
                loading = false
            }
        },
        enabled = !busy && !loading,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp))
        } else {
            Text("Preview impact")
        }
    }

    if (error.isNotBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error)
    }

    val parsed = plan
    // Returning here skips the impact rows and the save button until a preview has succeeded for
    // the current inputs.
    if (parsed == null) {
        return
    }

    rows(parsed, "plan").forEach {
        Text(
            "Day ${it.optInt("day")}: ${label(it, "oldDate")} → ${label(it, "newDate")}",
            fontSize = 12.sp,
        )
    }

    // Save stays disabled while busy and whenever the plan lacks a true canSave, because
    // optBoolean reads a missing key as false.
    FieldButton(
        {
            save(
                NativeTrainingReschedulePolicy.saveBody(
                    parsed,
                    date,
                    reason,
                    remarks,
                    if (remaining) "MARK_SCHEDULED" else "THIS_DAY",
                ),
            )
        },
        enabled = !busy && parsed.optBoolean("canSave"),
    ) {
        Text("I Have Read This and the Above Rules, Continue")
    }
}

/*
 * Keeps the reschedule form's inputs in separate MutableState slots and routes every read and
 * write through small accessors. Changing the date, the remaining flag, the reason or the remarks
 * clears the cached plan, so a plan only matches the inputs it was previewed with. Preview builds
 * a JSON request from the slots in a coroutine, stores the returned plan and sets loading and
 * error around the call. Submit adds the approved plan to the same request, passes it to save and
 * then clears the plan.
 */
// Helpers of the reschedule form: reads and writes of its state slots, the reason menu,
// the preview and submit paths.
private fun rescheduleDate(date: MutableState<String>) = date.value
private fun MutableState<String>.date(value: String) { this.value = value }
private fun rescheduleRemaining(remaining: MutableState<Boolean>) = remaining.value
private fun MutableState<Boolean>.rescheduleRemaining(value: Boolean) { this.value = value }
private fun rescheduleReason(reason: MutableState<String>) = reason.value
private fun MutableState<String>.reason(value: String) { this.value = value }
private fun rescheduleRemarks(remarks: MutableState<String>) = remarks.value
private fun MutableState<String>.remarks(value: String) { this.value = value }
private fun reschedulePlan(plan: MutableState<JSONObject?>) = plan.value
private fun MutableState<JSONObject?>.plan(value: JSONObject?) { this.value = value }
private fun rescheduleLoading(loading: MutableState<Boolean>) = loading.value
private fun MutableState<Boolean>.loading(value: Boolean) { this.value = value }
private fun rescheduleError(error: MutableState<String?>) = error.value
private fun MutableState<String?>.error(value: String?) { this.value = value }
private fun MutableState<String>.changeDate(plan: MutableState<JSONObject?>, value: String) {
    date(value); plan.plan(null)
}
/**
 * The receiver is the remaining slot, and the call here resolves to the one-argument extension
 * that writes it, not to the top-level reader of the same name.
 */
private fun MutableState<Boolean>.changeRemaining(plan: MutableState<JSONObject?>, value: Boolean) {
    rescheduleRemaining(value); plan.plan(null)
}
private fun rescheduleMenu(expanded: MutableState<Boolean>) = expanded.value
private fun MutableState<Boolean>.menu(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.openMenu() { menu(true) }
@Composable private fun RowScope.RescheduleReasonLabel(reason: MutableState<String>) {
    // A blank or whitespace-only reason shows the placeholder instead.
    Text(rescheduleReason(reason).ifBlank { "Choose reason" })
}
private fun MutableState<Boolean>.closeMenu() { menu(false) }
/**
 * Adds one menu item per string in reasons, in array order; picking one also clears the plan, like
 * the other edits.
 */
@Composable private fun ColumnScope.RescheduleReasonItems(reasons: JSONArray, reason: MutableState<String>, plan: MutableState<JSONObject?>, expanded: MutableState<Boolean>) {
    for (i in 0 until reasons.length()) {
        val option = reasons.getString(i)
        DropdownMenuItem(
            text = { Text(option) },
            onClick = { reason.reason(option); expanded.closeMenu(); plan.plan(null) },
        )
    }
}
private fun MutableState<String>.changeRemarks(plan: MutableState<JSONObject?>, value: String) {
    // Only the first 800 characters are kept, so a 900-character paste stores 800.
    remarks(value.take(800)); plan.plan(null)
}
/**
 * Both preview and submit use this, so the two requests carry the same five keys taken from the
 * current slot values.
 */
internal fun rescheduleInput(classId: Int, date: MutableState<String>, remaining: MutableState<Boolean>, reason: MutableState<String>, remarks: MutableState<String>) =
    JSONObject()
        .put("classId", classId).put("date", rescheduleDate(date))
        .put("remaining", rescheduleRemaining(remaining)).put("reason", rescheduleReason(reason))
        .put("remarks", rescheduleRemarks(remarks))
private fun CoroutineScope.launchReschedulePreview(preview: suspend (JSONObject) -> JSONObject, loading: MutableState<Boolean>, error: MutableState<String?>, date: MutableState<String>, reason: MutableState<String>, remarks: MutableState<String>, classId: Int, remaining: MutableState<Boolean>, plan: MutableState<JSONObject?>) {
    launch {
        // Loading is set and the old error cleared before the suspend call, and the finally block
        // resets loading even when preview throws.
        loading.loading(true)
        error.error(null)
        try {
            plan.plan(preview(rescheduleInput(classId, date, remaining, reason, remarks)))
        } catch (e: Exception) {
            // The error holds the exception's message, which is null when the exception has none.
            error.error(e.message)
        } finally {
            loading.loading(false)
        }
    }
}
@Composable private fun RowScope.RescheduleCheckLabel(loading: MutableState<Boolean>) {
    Text(if (rescheduleLoading(loading)) "Checking schedule…" else "Preview schedule online")
}
private fun submitReschedule(save: (JSONObject) -> Unit, approved: JSONObject, classId: Int, date: MutableState<String>, remaining: MutableState<Boolean>, reason: MutableState<String>, remarks: MutableState<String>, plan: MutableState<JSONObject?>) {
    // The org.json getters throw if expectedPlan or plan is absent from approved, and then save is
    // never reached.
    val input = rescheduleInput(classId, date, remaining, reason, remarks)
        .put("expectedPlan", approved.getString("expectedPlan"))
        .put("reschedulePlan", approved.getJSONArray("plan"))
    // Clearing the plan after saving means another submit needs a fresh preview.
    save(input); plan.plan(null)
}

/*
 * Network responses are saved as snapshots keyed by owner and key, so that later offline reads,
 * slow-connection reads or failed requests can return them instead.
 */
// Loads a training workspace from the network, falling back to the local snapshot when offline,
// when the connection is marked slow and a snapshot exists, or when the request fails.
// cachedAt records when the returned data was stored.
internal suspend fun readWorkspace(
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    action: String,
    input: JSONObject,
    key: String
): JSONObject {
    // Because of short-circuiting, the snapshot lookup here runs only when
    // SlowConnection.useCache(owner) is true; when offline, no lookup is made here.
    if (!isOnline(activity) ||
        (SlowConnection.useCache(owner) && withContext(Dispatchers.IO) { db.snapshot(owner, key) } != null)
    ) {
        // The snapshot pair holds the stored JSON text first and its timestamp second.
        val cached = withContext(Dispatchers.IO) { db.snapshot(owner, key) }
            ?: error("Download this training while connected before using it offline.")
        cachedAt.longValue = cached.second
        return JSONObject(cached.first)
    }
    return try {
        val data = withContext(Dispatchers.IO) { api.request(programme, action, input) }
        // The snapshot is saved before returning, so a later offline call sees this response.
        withContext(Dispatchers.IO) { db.snapshot(owner, key, data.toString()) }
        cachedAt.longValue = System.currentTimeMillis()
        data
    } catch (e: Exception) {
        // Cancellation is rethrown so that a cancelled coroutine stops rather than falling back to
        // the cache.
        if (e is CancellationException) throw e
        SlowConnection.failed(owner, e)
        // With no snapshot, the original exception propagates unchanged.
        val cached = withContext(Dispatchers.IO) { db.snapshot(owner, key) } ?: throw e
        cachedAt.longValue = cached.second
        JSONObject(cached.first)
    }
}

/*
 * Renders the training workspace for one programme in stages, and each stage returns early once it
 * has drawn its screen. The stages are the programme reports, the UPBOCW batch settings, the batch
 * and class pickers, and finally the selected class with its tool tiles and the form for the
 * chosen section. All navigation lives in the MutableState values the caller passes in
 * (selectedBatch, selected, detail, section, classFilter), and the click handlers write those
 * values to move between stages. Whether a tool is enabled combines the class stage, the busy and
 * uncertain flags, and the per-kind checks of allowed over records, the
 * current draft and anchoredNow. Local saved records are judged against cachedAt throughout, so
 * work saved since the last download is reflected.
 */
// Page column body of the training workspace: batch and class navigation, the class tools
// and the entry screen of the selected section.
@Composable
internal fun NativeTrainingWorkspacePage(
    classNavigation: Boolean,
    programme: Programme,
    initialSection: String,
    selectedBatch: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    detail: MutableState<JSONObject>,
    section: MutableState<String>,
    classFilter: MutableState<String>,
    scope: CoroutineScope,
    catalog: MutableState<JSONObject>,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    api: FieldApiClient,
    onSaved: () -> Unit,
    draft: FieldRecord?,
    records: List<FieldRecord>,
    classId: Int,
    currentDraft: FieldRecord?,
    localRows: List<FieldRecord>,
    uncertain: MutableState<Boolean>,
    batchId: Int,
    anchoredNow: Instant,
    sessions: FieldSessionStore,
    onLegacyClass: ((Int, Int?) -> Unit)?,
    captureLocation: suspend () -> CaptureFix?,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    busy: MutableState<Boolean>,
    gps: MutableState<CaptureFix?>,
    message: MutableState<String>,
    cachedAt: MutableLongState,
    onHome: (() -> Unit)?,
    liveScreen: MutableState<Boolean>,
    taskConfirm: MutableState<RecordKind?>,
    distanceWarning: MutableState<Pair<RecordKind, Double?>?>,
    requestedLocation: MutableState<RecordKind?>,
    pageColumn: ColumnScope,
) {
    // With class navigation, a programme header appears only while no batch is chosen, because
    // once a batch is chosen BocwBatchHeader below takes over that role.
    if (classNavigation) {
        if (selectedBatch.value == null) {
            SmSectionHeader(
                if (programme == Programme.EPEP) "EPEP Training" else "BOCW Training",
                Icons.Outlined.School,
            )
        }
    } else {
        // Without class navigation the title names the selected class by its day number. With no
        // class selected it falls back to a reports or assigned-training title, chosen by
        // initialSection.
        SectionTitle(
            selected.value?.let { "Class ${it.optInt("day")}" } ?: if (initialSection == "Reports") "Programme reports" else "Assigned training",
            programme.title,
        )
    }
    // The stored selectedBatch is matched again against the current catalog by number over the
    // batchId and id keys, so a fresh download replaces the stored copy. If the batch is no longer
    // in the catalog, the stored object is shown as it is.
    if (classNavigation && selectedBatch.value != null) {
        val batch = rows(catalog.value, "batches").firstOrNull { number(it, "batchId", "id") == number(selectedBatch.value!!, "batchId", "id") } ?: selectedBatch.value!!
        // Classes belong to a batch when their batchId equals the resolved batch's number. This
        // list feeds the header's counts and its filter choices.
        val batchClasses = rows(catalog.value, "classes").filter { it.optInt("batchId") == number(batch, "batchId", "id") }
        // The header receives every batch for switching, the active classFilter, and whether a
        // class is open and the Overview section is showing. Its callbacks write the navigation
        // states passed to the handlers named here.
        BocwBatchHeader(
            batch,
            rows(catalog.value, "batches"),
            batchClasses,
            classFilter.value,
            busy.value,
            { row -> selectBatch(row, selectedBatch, selected, detail, section, classFilter, gps, message) },
            { filter -> selectClassFilter(filter, classFilter, selected, detail, section, gps, message) },
            selected.value != null,
            section.value == "Overview",
            { row -> classGroup(programme, row) },
            classNavigation,
        )
    }
    // These three status lines appear on every stage, because they come before any early return.
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (message.value.isNotBlank()) Notice(message.value)
    // cachedAt of 0 means no download time has been recorded, so the label is hidden. Any positive
    // value is shown through dateLabel.
    if (cachedAt.longValue > 0L) Text("Downloaded ${dateLabel(cachedAt.longValue)}", color = teal, fontSize = 12.sp)
    // The Reports entry never reaches the batch or class screens. It lists scalar report fields,
    // offers a refresh, and then returns.
    if (initialSection == "Reports") {
        // The first object found is used: a nested "reports" object, then a nested "summary"
        // object, then the whole catalog.
        val report = catalog.value.optJSONObject("reports") ?: catalog.value.optJSONObject("summary") ?: catalog.value
        // Every key of the chosen object is visited, but only Number and String values are
        // printed. Nested objects and arrays are skipped.
        for (key in report.keys()) {
            val value = report.opt(key)
            // The regex puts a space between a lowercase letter and the capital that follows it,
            // so a key "totalClasses" with value 12 prints as "total Classes: 12". Underscores and
            // the case of letters are left as they are.
            if (value is Number || value is String) Text("${key.replace(Regex("([a-z])([A-Z])"), "$1 $2")}: $value")
        }
        // The refresh is disabled while busy, so a second download cannot start before the first
        // one clears the busy state.
        FieldOutlinedButton({
            work(scope, busy, message) { loadReports(activity, owner, db, cachedAt, api, programme, catalog) }
        }, enabled = !busy.value) { Text("Refresh programme roster and reports") }
        return
    }
    // Batch settings exist only for UPBOCW and need a selected batch. This check comes before the
    // class screens, so it wins even when a class is selected.
    if (programme == Programme.UPBOCW && selectedBatch.value != null && section.value == "Batch settings") {
        // The batch is resolved against the catalog in the same way as for the header, so the
        // settings act on the freshest copy of the batch.
        val batch = rows(catalog.value, "batches").firstOrNull { number(it, "batchId", "id") == number(selectedBatch.value!!, "batchId", "id") } ?: selectedBatch.value!!
        val batchClasses = rows(catalog.value, "classes").filter { it.optInt("batchId") == number(batch, "batchId", "id") }
        // The back action receives only the section state, so the selected batch and class stay as
        // they were.
        FieldOutlinedButton({ showOverview(section) }) { Text("Back to selected class") }
        // Each settings change arrives as a kind, a target and a note, and is passed on together
        // with the resolved batch and onSaved.
        BocwBatchSettings(batch, batchClasses, busy.value) { kind, target, note ->
            saveRecord(batch, onSaved, activity, db, owner, programme, message, scope, busy, kind, target, note)
        }
        // Returning here keeps the class tools and forms off the settings screen.
        return
    }
    // With no class selected, the screen is either the batch picker or the class list of the
    // chosen batch.
    if (selected.value == null) {
        // A draft that arrives before a class is chosen can only be resaved after the user picks
        // its class. The card handlers below receive the draft for this reason.
        if (draft != null) Notice("Choose the correct class to review and resave this record. The original saved data remains available.")
        FieldOutlinedButton({
            work(scope, busy, message) { loadCatalog(activity, owner, db, cachedAt, api, programme, catalog) }
        }, enabled = !busy.value) { Text("Refresh assigned training") }
        // All classes are read once here. They are used both for the per-batch counts on the
        // picker and for the class list of the chosen batch.
        val allClasses = rows(catalog.value, "classes")
        // Without a chosen batch no class is listed.
        val classes = allClasses.filter { selectedBatch.value != null && it.optInt("batchId") == number(selectedBatch.value!!, "id", "batchId") }
        // Batch picker: one card per catalog batch, drawn in the style of the programme.
        if (selectedBatch.value == null) {
            Text("Choose a batch", fontWeight = FontWeight.Bold)
            rows(catalog.value, "batches").forEach { batch ->
                if (programme == Programme.UPBOCW) {
                    // The count passed to the card is the number of catalog classes whose batchId
                    // matches this batch. For example, three matching classes give a count of 3.
                    val batchClassCount = allClasses.count { it.optInt("batchId") == number(batch, "id", "batchId") }
                    BocwTrainingCard(batch, false, batchClassCount) {
                        // Picking a batch also receives the draft and initialSection, along with
                        // the classFilter and section states.
                        openBatch(batch, draft, initialSection, selectedBatch, classFilter, section)
                    }
                } else if (programme == Programme.EPEP) {
                    val epepClassCount = allClasses.count { it.optInt("batchId") == number(batch, "id", "batchId") }
                    EpepTrainingCard(batch, false, epepClassCount) {
                        openBatch(batch, draft, initialSection, selectedBatch, classFilter, section)
                    }
                } else Surface(
                    onClick = { pickBatch(batch, selectedBatch) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                ) {
                    batchSummary(batch, allClasses)
                }
            }
            // The empty-list text is held back while busy, so it does not flash during a download
            // that may still fill the list.
            if (rows(catalog.value, "batches").isEmpty() && !busy.value) {
                Text("No assigned batches are available in the downloaded list.")
            }
            // Returning here keeps the class list and tools hidden until a batch is chosen.
            return
        }
        // Without class navigation there is no batch header, so a Batches button and the batch
        // title stand in for it.
        if (!classNavigation) {
            FieldOutlinedButton(
                { closeBatch(selectedBatch) },
                enabled = !busy.value,
            ) { Text("Batches") }
            Text(label(selectedBatch.value!!, "title", "batchName"), fontWeight = FontWeight.Bold)
        }
        // Opening Batch settings only changes section. The settings check above then takes over on
        // the next composition.
        if (programme == Programme.UPBOCW) {
            FieldOutlinedButton({ showBatchSettings(section) }, enabled = !busy.value) { Text("Batch settings") }
        }
        // The offline download is shown only when the batch has classes, and it receives that
        // class list together with the api and db.
        if (classes.isNotEmpty()) FieldButton({
            submitClasses(classes, api, programme, db, owner, message, scope, busy)
        }, enabled = !busy.value) { Text("Download classes for offline use") }
        if (classes.isEmpty() && !busy.value) Text("No assigned classes are available in the downloaded list.")
        // A filter other than "All" keeps only the classes for which
        // classGroup returns exactly that filter string. Without class
        // navigation no filter is applied.
        val visibleClasses = if (classNavigation && classFilter.value != "All") {
            classes.filter { classGroup(programme, it) == classFilter.value }
        } else classes
        // This separates a batch emptied by the filter from a batch with no classes at all, which
        // the message above already covers.
        if (classes.isNotEmpty() && visibleClasses.isEmpty()) Text("No ${classFilter.value} classes in this batch.")
        // Each programme gets its own card. Selecting a class receives the detail, selected,
        // section and catalog states, and the refresh inputs it loads the class with.
        visibleClasses.forEach { item ->
            if (programme == Programme.UPBOCW) {
                BocwClassSelectorCard(item, !busy.value) {
                    openClass(item, draft, initialSection, classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog, section, scope, busy, message)
                }
            } else if (programme == Programme.EPEP) {
                EpepTrainingCard(item, true) {
                    openClass(item, draft, initialSection, classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog, section, scope, busy, message)
                }
            } else Surface(
                onClick = {
                    openClassRow(item, classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog, scope, busy, message)
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                classRowContent(item)
            }
        }
        // Nothing below this point runs until a class is selected, so the code that follows may
        // rely on selected.value being non-null.
        return
    }

    // Navigation row. Inside a class section under class navigation it leads back to the class
    // dashboard, and otherwise it leads back to the batch groups.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (classNavigation && section.value != "Overview") {
            FieldOutlinedButton(
                { resetOverview(section, message) },
                Modifier.testTag("back-to-class-dashboard"),
                !busy.value,
            ) { Text("Class dashboard") }
            if (onHome != null) {
                // The Home icon is drawn only when the caller passes onHome.
                IconButton(onHome, enabled = !busy.value) { Icon(Icons.Outlined.Home, "Home") }
            }
        } else FieldOutlinedButton(
            { clearSelection(selected, detail, gps) },
            enabled = !busy.value,
        ) { Text("Back to batch groups") }
        // Refresh class is always present, and it is disabled only while busy.
        FieldOutlinedButton(
            { runClassNavigation(selected, classNavigation, activity, owner, db, cachedAt, api, programme, detail, gps, catalog, scope, busy, message) },
            enabled = !busy.value,
        ) { Text("Refresh class") }
    }

    // These flags record whether records hold a class start or class end for this class. They feed
    // the stage and the media rule below.
    val pendingClassStart = NativeQueue.localEvent(records, RecordKind.CLASS_START, classId, cachedAt.longValue)
    val pendingClassEnd = NativeQueue.localEvent(records, RecordKind.CLASS_END, classId, cachedAt.longValue)
    // EPEP takes its stage from the class group. Other programmes pass the local start and end
    // flags into bocwClassStage, so work saved on this device is part of the stage.
    val classStage = if (programme == Programme.EPEP) classGroup(programme, selected.value!!)
    else bocwClassStage(selected.value!!, pendingClassStart, pendingClassEnd)

    // Class navigation shows a dashboard header with the day, the stage badge, the date and the
    // time pair. The other layout shows only the title, the status and the venue.
    if (classNavigation) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Selected class ${selected.value!!.optInt("day")}",
                Modifier.weight(1f),
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            BocwBadge(classStage, bocwStageColour(classStage))
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(btext(selected.value!!, "date"), fontSize = 13.sp)
            Icon(
                Icons.Outlined.Schedule,
                "Start / end time",
                modifier = Modifier.size(17.dp),
            )
            Text(smClassTimePair(selected.value!!), fontSize = 13.sp)
        }
        // These hints are text only. The tiles and forms are actually enabled or disabled by
        // toolEnabled and editingLocked.
        if (classStage == "Scheduled") Text(
            "Start this class first to enable its activities.",
            color = bocwAmber, fontSize = 13.sp,
        )
        else if (classStage in listOf("Ended", "Completed", "Cancelled") || selected.value!!.optBoolean("paidLocked")) {
            Text("Activities are view-only for this class.", color = bocwBlue, fontSize = 13.sp)
        }
        // The Evidence section is titled "Class media". All other sections show their own name.
        if (section.value != "Overview") Text(
            if (section.value == "Evidence") "Class media" else section.value,
            fontSize = 17.sp, fontWeight = FontWeight.Bold,
        )
    } else {
        Text(label(selected.value!!, "title"), fontWeight = FontWeight.SemiBold)
        Text("${label(selected.value!!, "status")} · ${label(selected.value!!, "venue")}", color = teal)
    }
    // The projection merges the downloaded class with local records saved after cachedAt. The date
    // notice, class actions and media rule all read from it.
    val projected = NativeQueue.classProjection(selected.value!!, records, cachedAt.longValue)
    // When the projection reports a locally changed date, the saved date is shown, because the
    // downloaded date may be out of date.
    if (projected.optBoolean("localDateChanged")) Text("Saved class date: ${projected.optString("date")}", color = teal, fontSize = 12.sp)
    // The same two local-event checks as above; if either is true, the user is told that class
    // actions include unsynced work.
    if (NativeQueue.localEvent(records, RecordKind.CLASS_START, classId, cachedAt.longValue) || NativeQueue.localEvent(records, RecordKind.CLASS_END, classId, cachedAt.longValue)) {
        Text("Class actions include work saved since this download. Their sync state appears below.", color = teal, fontSize = 12.sp)
    }
    // A non-blank "hint" from the class explains the lock. Otherwise a generic read-only message
    // is used.
    if (selected.value!!.optBoolean("paidLocked")) Notice(label(selected.value!!, "hint").ifBlank { "This batch is financially locked. Entries are read-only." })
    // Any current draft is compared against the downloaded detail, whatever section is open.
    currentDraft?.let { record ->
        DraftComparison(record, detail.value)
        // When the outcome of the draft's request is uncertain, the only way forward offered here
        // is to queue the record as a third-party record. That record keeps the original capture
        // time and authorization.
        if (uncertain.value) {
            Notice("The result of this exact saved request is uncertain. Its original capture time and authorization will be retained.")
            FieldButton({
                runSavedRecord(activity, owner, record, onSaved, message, db, uncertain, scope, busy)
            }, enabled = !busy.value) { Text("Queue as a third-party record") }
        }
    }

    // The Locations entry shows only the venue of the selected class and stops before the tool
    // tiles.
    if (initialSection == "Locations") {
        Text("Assigned training venue", fontWeight = FontWeight.Bold)
        Text(label(selected.value!!, "venue"))
        return
    }
    // Every programme gets six common sections. UPBOCW adds three more and EPEP adds Live stream,
    // so UPBOCW has 9 tiles and EPEP has 7.
    val sections = listOf(
        "Participants" to Icons.Outlined.Groups,
        "Attendance" to Icons.Outlined.FactCheck,
        "Topics" to Icons.Outlined.MenuBook,
        "Feedback" to Icons.Outlined.RateReview,
        "Evidence" to Icons.Outlined.PhotoCamera,
        "Class actions" to Icons.Outlined.PlayCircle,
    ) + if (programme == Programme.UPBOCW) listOf(
        "Attendance sheet" to Icons.Outlined.UploadFile,
        "Class schedule" to Icons.Outlined.CalendarMonth,
        "Complete training" to Icons.Outlined.TaskAlt,
    ) else if (programme == Programme.EPEP) listOf("Live stream" to Icons.Outlined.Videocam) else emptyList()
    // SM drops Topics and Feedback, which leaves 4 tiles. The when below still shows a notice for
    // those two sections if section is ever set to one of them.
    val visibleSections = sections.filterNot { programme == Programme.SM && it.first in listOf("Topics", "Feedback") }
    // Only these sections have a colour here. Class schedule, Complete training and Live stream
    // have no entry in the map.
    val sectionColours = mapOf(
        "Participants" to Color(0xFF2877C7),
        "Attendance" to Color(0xFF258355),
        "Topics" to Color(0xFF258893),
        "Feedback" to Color(0xFFC3487C),
        "Evidence" to Color(0xFFD86A1B),
        "Class actions" to Color(0xFF794BC4),
        "Attendance sheet" to Color(0xFF258355),
    )
    // The tiles are laid out three to a row. EPEP's 7 tiles become rows of 3, 3 and 1, and SM's 4
    // tiles become rows of 3 and 1.
    if (!classNavigation || section.value == "Overview") visibleSections.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (title, icon) ->
                val enabled = toolEnabled(programme, classStage, busy, records, classId, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, title)
                // A disabled tile is grey, the tile of the open section is pale yellow, and all
                // other tiles are white. The click handler receives the liveScreen and message
                // states as well as the section.
                Surface(
                    onClick = {
                        navigateTool(programme, title, selected, records, classId, cachedAt, liveScreen, message, section)
                    },
                    modifier = Modifier.weight(1f).aspectRatio(1f).testTag("class-tool-$title"),
                    enabled = enabled,
                    shape = RoundedCornerShape(12.dp),
                    color = if (!enabled) Color(0xFFF0F1F3) else if (section.value != title) Color.White else WarmSurface,
                ) {
                    // The tile content receives the stage and the colour map, so its look can
                    // follow the class stage.
                    toolContent(icon, enabled, sectionColours, title, programme, classStage)
                }
            }
            // Fill the last row so its tiles keep the width of a full row.
            repeat(3 - row.size) {
                // EPEP's last row of one tile gets two spacers, which keeps that tile one third of
                // the width instead of stretching it.
                Spacer(Modifier.weight(1f))
            }
        }
    }
    // Under class navigation the Overview is only the tile grid. The section forms appear only
    // after a tile sets another section.
    if (classNavigation && section.value == "Overview") return

    // The roster is built from the downloaded participants and attendance together with local rows
    // saved after cachedAt. Every participant-based section below shares it.
    val participantRows = NativeQueue.roster(
        rows(detail.value, "participants"),
        rows(detail.value, "attendance"),
        localRows,
        cachedAt.longValue,
    )
    // Busy or uncertain locks editing for every programme. UPBOCW is also locked in every stage
    // except "Running", so a "Scheduled" class cannot be edited until it starts.
    val editingLocked = busy.value || uncertain.value || (programme == Programme.UPBOCW && classStage != "Running")
    // Every section form saves through save with the same workspace state.
    val workspaceSave: WorkspaceSave = { kind, payload, base ->
        save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, payload, base ?: "")
    }
    // Any section not matched by name, such as Class actions or the extra UPBOCW and EPEP
    // sections, falls through to the else branch.
    when (section.value) {
        "Participants" -> if (programme == Programme.UPBOCW) BocwRoster(
            participantRows,
            false,
            detail.value,
            localRows,
            !editingLocked && allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.PARTICIPANT_IMPORT),
            { importParticipants(taskConfirm) },
        ) else ParticipantEntry(
            activity,
            detail.value,
            participantRows,
            currentDraft?.takeIf { draft -> draft.kind == RecordKind.PARTICIPANT },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.PARTICIPANT),
            { row, base, editId ->
                saveParticipantPayload(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, row, base, editId)
            },
            { row ->
                deleteParticipant(row, workspaceSave)
            },
        )
        "Topics" -> if (programme == Programme.UPBOCW) {
            // A topics draft takes priority. Otherwise the newest local TOPICS record accepted by
            // currentEvent is used, chosen by updatedAt, and with none the value is null.
            val topicsRecord = currentDraft?.takeIf { draft -> draft.kind == RecordKind.TOPICS }
                ?: localRows.filter { record -> record.kind == RecordKind.TOPICS && NativeQueue.currentEvent(record, cachedAt.longValue) }
                    .maxByOrNull { record -> record.updatedAt }
            // UPBOCW topics save through a handler that also receives the detail state, unlike the
            // participant handlers, where detail comes later in the argument list.
            BocwTopics(
                detail.value,
                topicsRecord,
                editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.TOPICS),
                { row ->
                    saveTopics(detail, row, workspaceSave)
                },
            )
        } else if (programme != Programme.SM) TopicEntry(
            detail.value,
            currentDraft?.takeIf { draft -> draft.kind == RecordKind.TOPICS },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.TOPICS),
            { row ->
                saveTopics(detail, row, workspaceSave)
            },
        ) else Notice("Topics are not part of this SM programme. Use Participants, Attendance or Evidence.")
        "Attendance" -> if (programme == Programme.UPBOCW) BocwRoster(
            participantRows,
            true,
            detail.value,
            localRows,
            !editingLocked && allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.ATTENDANCE_IMPORT),
            { confirmAttendanceImport(taskConfirm) },
        ) else if (programme == Programme.EPEP) EpepAttendance(
            activity,
            db,
            owner,
            participantRows,
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.ATTENDANCE),
            { row ->
                saveAttendance(row, workspaceSave)
            },
        ) else AttendanceEntry(
            participantRows,
            programme,
            currentDraft?.takeIf { draft -> draft.kind == RecordKind.ATTENDANCE },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.ATTENDANCE),
            { row ->
                saveAttendanceWithRevision(programme, detail, row, workspaceSave)
            },
        )
        "Feedback" -> if (programme == Programme.UPBOCW) BocwCard(
            "Participant feedback",
            Icons.Outlined.RateReview,
        ) {
            FeedbackCardContent(detail, participantRows, programme, currentDraft, editingLocked, allowedFor(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId), localRows, cachedAt, workspaceSave)
        } else if (programme != Programme.SM) FeedbackEntry(
            detail.value,
            participantRows,
            programme,
            currentDraft?.takeIf { draft -> draft.kind == RecordKind.FEEDBACK },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.FEEDBACK),
            localRows,
            cachedAt.longValue,
            { row, answer ->
                saveFeedback(row, answer, workspaceSave)
            },
        ) else Notice("Feedback is not part of this SM programme. Use Participants, Attendance or Evidence.")
        "Evidence" -> if (programme == Programme.UPBOCW) {
            // A draft whose payload carries evidenceType "SignedAttendance" takes the Evidence
            // section over with the attendance sheet card instead of the media gallery.
            val signedSheet = currentDraft != null && btext(JSONObject(currentDraft.payload), "evidenceType") == "SignedAttendance"
            if (signedSheet) BocwCard(
                "Attendance sheet",
                Icons.Outlined.UploadFile,
            ) {
                nativeTrainingWorkspaceEvidence(activity, programme, currentDraft, editingLocked, db, owner, localRows, scope, classId, uncertain, selected, records, detail, catalog, batchId, anchoredNow, sessions, onSaved, cachedAt, message, taskConfirm, busy)
            } else {
                // Media stays editable while the class allows it, or after a locally saved start,
                // until a class end is saved on this device.
                val mediaEditable = !uncertain.value &&
                    allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.EVIDENCE) &&
                    (projected.optBoolean("canEditMedia") || (pendingClassStart && projected.optBoolean("canCaptureAfterStart"))) &&
                    !NativeQueue.localEvent(records, RecordKind.CLASS_END, classId, cachedAt.longValue)
                // mediaEditable does not use editingLocked, so UPBOCW media can be edited in
                // stages other than "Running". Busy is passed on separately as its own argument.
                BocwMediaGallery(
                    activity,
                    db,
                    owner,
                    detail.value,
                    localRows,
                    cachedAt.longValue,
                    currentDraft?.takeIf { draft -> draft.kind == RecordKind.EVIDENCE },
                    mediaEditable,
                    busy.value,
                    { row ->
                        nativeTrainingWorkspaceSaveEvidence(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, row)
                    },
                    { row ->
                        nativeTrainingWorkspaceDeleteMedia(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, row)
                    },
                )
            }
        } else EvidenceEntry(
            activity,
            detail.value,
            programme,
            currentDraft?.takeIf { draft -> draft.kind in listOf(RecordKind.EVIDENCE, RecordKind.CLASS_EVENT) },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.EVIDENCE),
            false,
            db,
            owner,
            localRows,
            cachedAt.longValue,
            { row ->
                nativeTrainingWorkspaceSaveSignedEvidence(programme, detail, classId, sessions, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, catalog, db, owner, message, taskConfirm, scope, busy, row)
            },
        )
        "Attendance sheet" -> BocwCard(
            "Upload attendance sheet",
            Icons.Outlined.UploadFile,
        ) {
            // This card uses the same parameters as the signed-sheet card in Evidence, but it is
            // drawn through a different content handler.
            nativeTrainingWorkspaceEvidence(activity, programme, currentDraft, editingLocked, db, owner, localRows, scope, classId, uncertain, selected, records, detail, catalog, batchId, anchoredNow, sessions, onSaved, cachedAt, message, taskConfirm, busy)
        }
        else -> if (programme == Programme.SM) {
            // SM class start and end go through onLegacyClass. The button stays disabled when the
            // caller passes no handler.
            Notice("Class start and end use the existing SM service. Participant, attendance and evidence entries are managed within this class.")
            FieldButton(
                { nativeTrainingWorkspaceOpenLegacyClass(onLegacyClass, batchId, selected) },
                enabled = !busy.value && onLegacyClass != null,
            ) { Text("Open class start and end") }
        } else if (programme == Programme.UPBOCW) {
            // Class actions are disabled only by busy or uncertain, not by editingLocked, which
            // would block every UPBOCW stage except Running. Whether each kind is allowed is
            // decided through the callback.
            BocwClassActions(
                projected,
                detail.value,
                gps.value,
                localRows,
                busy.value || uncertain.value,
                { kind -> allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, kind) },
                { nativeTrainingWorkspaceNoOp() },
                { kind ->
                    nativeTrainingWorkspaceRequestLocation(activity, locationPermission, captureLocation, message, gps, selected, distanceWarning, classId, sessions, programme, batchId, currentDraft, onSaved, uncertain, records, anchoredNow, cachedAt, detail, catalog, db, owner, taskConfirm, scope, busy, requestedLocation, kind)
                },
                { kind, row, note ->
                    nativeTrainingWorkspaceSaveTask(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, row, note)
                },
                section.value,
            )
        } else {
            // The generic class actions ask for camera and location permission separately from
            // capturing a fix, which is stored into gps by the capture handler.
            FieldOutlinedButton({ nativeTrainingWorkspaceAskLocationPermission(permissions) }) { Text("Allow camera and location") }
            FieldButton(
                { nativeTrainingWorkspaceRefreshLocation(activity, gps, message, scope, busy) },
                enabled = !busy.value,
            ) { Text("Capture location") }
            // Start and end only ask for confirmation through taskConfirm. Each is enabled only
            // when editing is unlocked and its record kind is allowed.
            FieldButton(
                { nativeTrainingWorkspaceConfirmClassStart(taskConfirm) },
                enabled = !editingLocked && allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.CLASS_START),
            ) { Text("Start class") }
            FieldButton(
                { nativeTrainingWorkspaceConfirmClassEnd(taskConfirm) },
                enabled = !editingLocked && allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.CLASS_END),
            ) { Text("End class") }
            // EPEP can also reschedule. The preview goes through loadReschedulePreview, while
            // the chosen row is saved through the usual handler.
            if (programme == Programme.EPEP) RescheduleEntry(
                detail.value,
                classId,
                editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.RESCHEDULE_CLASS),
                { request -> loadReschedulePreview(api, programme, request) },
                { row ->
                    nativeTrainingWorkspaceReschedule(selected, classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, row)
                },
            )
        }
    }

    // Saved work appears below every section form once this class has local rows. UPBOCW shows it
    // in a card headed with the count, for example "Saved work · 3".
    if (localRows.isNotEmpty()) if (programme == Programme.UPBOCW) BocwCard(
        "Saved work · ${localRows.size}",
        Icons.Outlined.CloudSync,
    ) {
        nativeTrainingWorkspaceBadges(localRows)
    } else {
        // The other programmes list each saved record by the title of its kind and the title of
        // its sync state.
        Text("Saved work for this class", fontWeight = FontWeight.Bold)
        localRows.forEach { item ->
            Text("${item.kind.title} · ${item.state.title}", color = teal, fontSize = 12.sp)
        }
    }
}

/*
 * Wires the training workspace's evidence entry, task confirmation, rescheduling, location capture
 * and sync badges to one shared routine, save. Each entry point fixes a
 * RecordKind and sometimes a base revision string, then forwards the caller's state holders
 * unchanged. These holders are selected, detail, catalog, message, busy, taskConfirm and cachedAt,
 * and they are shared by every action. Class start and end are routed through
 * beginEvent, while other kinds go to writeTaskConfirm with
 * taskConfirm. Location refresh runs a suspending capture block through
 * work together with scope, busy and message.
 */
/**
 * Renders evidence entry for the current class, deriving class detail from detail and a pinned
 * time from cachedAt on every recomposition, then hands EvidenceEntry a submit callback that saves
 * with kind EVIDENCE.
 */
@Composable
fun ColumnScope.nativeTrainingWorkspaceEvidence(
    activity: Activity,
    programme: Programme,
    currentDraft: FieldRecord?,
    readOnly: Boolean,
    db: FieldDatabase,
    owner: String,
    localRows: List<FieldRecord>,
    scope: CoroutineScope,
    classId: Int,
    uncertain: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    records: List<FieldRecord>,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    batchId: Int,
    anchoredNow: java.time.Instant,
    sessions: FieldSessionStore,
    onSaved: () -> Unit,
    cachedAt: MutableLongState,
    message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>,
    busy: MutableState<Boolean>,
) {
    val classDetail = readDetail(detail)
    // readOnly wins outright; otherwise the entry is locked whenever
    // allowed rejects EVIDENCE, so readOnly false with Allowed false still
    // gives locked true.
    val locked = readOnly || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.EVIDENCE)
    val pinnedNow = readCachedAt(cachedAt)
    // remember keeps the same submit lambda across recompositions until one of the listed keys
    // changes, so EvidenceEntry does not receive a new callback on every frame.
    val onSubmit = remember(scope, classId, uncertain, selected, records, detail, catalog, programme, currentDraft, batchId, anchoredNow, sessions, db, owner, onSaved, activity) {
        { payload: JSONObject ->
            save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, RecordKind.EVIDENCE, payload)
        }
    }
    EvidenceEntry(activity, classDetail, programme, currentDraft, locked, true, db, owner, localRows, pinnedNow, onSubmit)
}

/**
 * Same save path as the evidence composable's onSubmit, with kind fixed to EVIDENCE and no base
 * argument supplied.
 */
fun nativeTrainingWorkspaceSaveEvidence(
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    activity: Activity,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    selected: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    payload: JSONObject,
) = save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, RecordKind.EVIDENCE, payload)

/**
 * Media deletion reuses the evidence save path unchanged except for kind MEDIA_DELETE, so the
 * payload must carry whatever identifies the media to remove.
 */
fun nativeTrainingWorkspaceDeleteMedia(
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    activity: Activity,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    selected: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    payload: JSONObject,
) = save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, RecordKind.MEDIA_DELETE, payload)

/**
 * Saves evidence and derives a base revision only for one programme and evidence type, then passes
 * that base on to save.
 */
fun nativeTrainingWorkspaceSaveSignedEvidence(
    programme: Programme,
    detail: MutableState<JSONObject>,
    classId: Int,
    sessions: FieldSessionStore,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    activity: Activity,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    selected: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    payload: JSONObject,
) {
    // Signed attendance under SM is based on the current evidence revision.
    val base = if (programme == Programme.SM && payload.optString("evidenceType") == "SignedAttendance") {
        // org.json optString yields an empty string when evidenceRevision is absent from the class
        // detail.
        readDetail(detail).optString("evidenceRevision")
    } else {
        ""
    }
    save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, RecordKind.EVIDENCE, payload, base)
}

/**
 * Does nothing when onLegacyClass is null; otherwise the value from
 * readSelected must be non-null or the !! throws, and a missing "day" key reads
 * as 0 through optInt.
 */
fun nativeTrainingWorkspaceOpenLegacyClass(onLegacyClass: ((Int, Int) -> Unit)?, batchId: Int, selected: MutableState<JSONObject?>) {
    onLegacyClass?.invoke(batchId, readSelected(selected)!!.optInt("day"))
}

// Class start and end go through the location check; other kinds ask for confirmation first.
fun nativeTrainingWorkspaceRequestLocation(
    activity: Activity,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    captureLocation: suspend () -> CaptureFix?,
    message: MutableState<String>,
    gps: MutableState<CaptureFix?>,
    selected: MutableState<JSONObject?>,
    distanceWarning: MutableState<Pair<RecordKind, Double?>?>,
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: java.time.Instant,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requestedLocation: MutableState<RecordKind?>,
    kind: RecordKind,
) = if (kind in listOf(RecordKind.CLASS_START, RecordKind.CLASS_END)) beginEvent(activity, locationPermission, captureLocation, message, gps, selected, distanceWarning, classId, sessions, programme, batchId, currentDraft, onSaved, uncertain, records, anchoredNow, cachedAt, detail, catalog, db, owner, taskConfirm, scope, busy, requestedLocation, kind) else writeTaskConfirm(taskConfirm, kind)

/**
 * Passes the caller's kind and base straight through, so unlike the fixed-kind wrappers this one
 * can save any RecordKind against a chosen revision.
 */
fun nativeTrainingWorkspaceSaveTask(
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    activity: Activity,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    selected: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: RecordKind,
    payload: JSONObject,
    base: String,
) = save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, payload, base)

/**
 * Requests fine and coarse location together in one launch; the grant map is delivered to the
 * callback the launcher was registered with.
 */
fun nativeTrainingWorkspaceAskLocationPermission(permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}

/**
 * Runs captureGpsReport through work, so the capture executes in scope
 * alongside the shared busy and message holders rather than on the caller's thread.
 */
fun nativeTrainingWorkspaceRefreshLocation(
    activity: Activity,
    gps: MutableState<CaptureFix?>,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) = work(scope, busy, message) { captureGpsReport(activity, gps, message) }

/**
 * Hands taskConfirm to writeTaskConfirm with CLASS_START, the same call
 * nativeTrainingWorkspaceRequestLocation makes for non-location kinds.
 */
fun nativeTrainingWorkspaceConfirmClassStart(taskConfirm: MutableState<RecordKind?>) = writeTaskConfirm(taskConfirm, RecordKind.CLASS_START)

/**
 * Mirror of the class-start confirmation with CLASS_END.
 */
fun nativeTrainingWorkspaceConfirmClassEnd(taskConfirm: MutableState<RecordKind?>) = writeTaskConfirm(taskConfirm, RecordKind.CLASS_END)

/**
 * Saves a RESCHEDULE_CLASS record based on the selected session's serverRevision.
 */
fun nativeTrainingWorkspaceReschedule(
    selected: MutableState<JSONObject?>,
    classId: Int,
    sessions: FieldSessionStore,
    programme: Programme,
    batchId: Int,
    currentDraft: FieldRecord?,
    onSaved: () -> Unit,
    activity: Activity,
    uncertain: MutableState<Boolean>,
    records: List<FieldRecord>,
    anchoredNow: Instant,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    payload: JSONObject,
) {
    // readSelected(selected) must be non-null here or !! throws before anything
    // is saved; a missing serverRevision key gives an empty base.
    val base = readSelected(selected)!!.optString("serverRevision")
    save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, RecordKind.RESCHEDULE_CLASS, payload, base)
}

/**
 * Shows at most the first 20 local rows: with 25 rows, rows 21 to 25 get no badge. Each badge
 * reads kind title, a dot, then state title, and is green only for SYNCED, while every other
 * delivery state is amber.
 */
@Composable
fun ColumnScope.nativeTrainingWorkspaceBadges(localRows: List<FieldRecord>) = localRows.take(20).forEach { record: FieldRecord ->
    BocwBadge(
        record.kind.title + " · " + record.state.title,
        if (record.state == DeliveryState.SYNCED) bocwGreen else bocwAmber,
        Icons.Outlined.Sync,
    )
    // Only rows with a non-blank message get the extra 12sp line beneath their badge.
    if (record.message.isNotBlank()) Text(record.message, fontSize = 12.sp)
}

fun nativeTrainingWorkspaceNoOp() {}

/**
 * Clears the pending distance warning by passing null to writeDistanceWarning.
 */
fun nativeTrainingWorkspaceDismissDistanceWarning(distanceWarning: MutableState<Pair<RecordKind, Double?>?>) = writeDistanceWarning(distanceWarning, null)

/**
 * A confirm button labelled "确认" whose click runs the submit chain for the given kind with the
 * shared gps, message, busy, taskConfirm and distanceWarning holders.
 */
@Composable
fun nativeTrainingWorkspaceActionButton(
    scope: CoroutineScope,
    classId: Int,
    uncertain: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    records: List<FieldRecord>,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    programme: Programme,
    currentDraft: FieldRecord?,
    batchId: Int,
    anchoredNow: java.time.Instant,
    sessions: FieldSessionStore,
    db: FieldDatabase,
    owner: String,
    onSaved: () -> Unit,
    activity: Activity,
    kind: RecordKind,
    gps: MutableState<CaptureFix?>,
    cachedAt: MutableLongState,
    message: MutableState<String>,
    taskConfirm: MutableState<RecordKind?>,
    busy: MutableState<Boolean>,
    distanceWarning: MutableState<Pair<RecordKind, Double?>?>,
) {
    // The lambda is rebuilt only when a listed key such as kind or classId changes; gps, cachedAt,
    // message, taskConfirm, busy and distanceWarning are captured from the first composition that
    // built it.
    val submitAction = remember(scope, classId, uncertain, selected, records, detail, catalog, programme, currentDraft, batchId, anchoredNow, sessions, db, owner, onSaved, activity, kind) {
        { saveEvent(gps, classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, distanceWarning, kind) }
    }
    TextButton(submitAction, content = { Text("确认") })
}

/*
 * Compose screen content for recording attendance: a dropdown picks a trainee from a list of JSON
 * person objects, and one button per action sends a payload naming that person and the action to
 * the save callback. When a saved record is being edited, its payload is parsed to preselect the
 * person it was saved for. That choice is looked up again in the current list on every
 * recomposition.
 */
@Composable
private fun PersonChoice(people: List<JSONObject>, selected: JSONObject?, choose: (JSONObject) -> Unit) {
    // Keyed on the selected person's ids, so the menu state is recreated closed whenever the
    // selection changes.
    val expanded = remember(selected?.safeString("localId"), selected?.optInt("id")) { mutableStateOf(false) }
    Box {
        FieldButton({ expanded.value = true }, enabled = people.isNotEmpty()) { Text(selected?.label("name","participantName") ?: "Select trainee") }
        DropdownMenu(expanded.value, { expanded.value = false }) { people.forEach { p -> DropdownMenuItem(text = { Text(p.label("name","participantName")) }, onClick = { choose(p); expanded.value = false }) } }
    }
}

// Unsynced people are referenced by their local id, synced ones by their server id.
internal fun personPayload(person: JSONObject): JSONObject = JSONObject().apply {
    val localId = person.optString("localId")
    if (localId.isNotBlank()) put("participantLocalId", localId) else put("participantId", person.number("id", "participantId"))
    put("name", person.label("name", "participantName"))
}

@Composable internal fun AttendanceEntry(
    people: List<JSONObject>,
    programme: Programme,
    draft: FieldRecord?,
    busy: Boolean,
    save: (JSONObject) -> Unit,
) {
    val loadedPayload = draft?.let { JSONObject(it.payload) }
    // Preselect the person the edited record was saved for.
    val selected = remember(draft?.id) {
        androidx.compose.runtime.mutableStateOf(people.firstOrNull { p ->
            loadedPayload != null && (
                (p.number("id","participantId") == loadedPayload.optInt("participantId") && loadedPayload.optInt("participantId") > 0) ||
                (p.optString("localId") == loadedPayload.optString("participantLocalId") && loadedPayload.optString("participantLocalId").isNotBlank())
            )
        })
    }
    // Swaps the stored selection for the matching entry in the latest list, so the status shown
    // comes from fresh data. If that person is no longer listed, the stored object is kept.
    val current = people.firstOrNull { p -> samePerson(p, selected.value) } ?: selected.value
    PersonChoice(people, current) { selected.value = it }
    current?.let {
        Text(it.label("attendanceStatus"), color = teal)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // SM records Present or Absent, and every other programme records In or Out. Each button
        // saves at once, with no confirmation step.
        val actions = if (programme == Programme.SM) listOf("Present", "Absent") else listOf("In", "Out")
        actions.forEach { action ->
            FieldButton(onClick = { current?.let { save(personPayload(it).put("attendance", action)) } }, enabled = current != null && !busy) {
                Text("Save $action")
            }
        }
    }
}
