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
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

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
    val kind = RecordKind.EVIDENCE
    // Signed attendance under SM is based on the current evidence revision.
    val base = if (programme == Programme.SM && payload.optString("evidenceType") == "SignedAttendance") {
        // org.json optString yields an empty string when evidenceRevision is absent from the class
        // detail.
        readDetail(detail).optString("evidenceRevision")
    } else {
        ""
    }
    save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, payload, base)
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
    permissions.launch(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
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
    val kind = RecordKind.RESCHEDULE_CLASS
    // readSelected(selected) must be non-null here or !! throws before anything
    // is saved; a missing serverRevision key gives an empty base.
    val base = readSelected(selected)!!.optString("serverRevision")
    save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, payload, base)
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
