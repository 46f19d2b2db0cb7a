/*
 * Starts or ends a class event only once precise location is available, and moves the workspace
 * between screens. beginEvent calls captureEvent at once when fine location is already granted;
 * otherwise it stores the event kind in requestedLocation and launches the permission request.
 * onLocationGranted handles the launcher's result: it takes the stored kind back out and only then
 * calls captureEvent with the same state objects. Each navigation helper turns the live screen off
 * before choosing a section or going home.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

// This file holds one slice of a larger Kotlin file. The slice covers the handlers
// that request location permission, start and end a class event, and move the
// workspace between its overview, evidence and live screens. Members used here but
// declared in other parts of the file:
//   fun writeLiveScreen(liveScreen: MutableState<Boolean>, value: Boolean)
//   fun writeSection(section: MutableState<String>, value: String)
//   fun writeMessage(message: MutableState<String>, value: String)
//   fun readRequestedLocation(requestedLocation: MutableState<RecordKind?>): RecordKind?
//   fun setRequestedLocation(requestedLocation: MutableState<RecordKind?>, kind: RecordKind?)
//   captureEvent (referred to by name only)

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
