/*
 * Records a training event with a GPS position in two steps. captureEvent fetches a location
 * inside a background task and, when it lies close enough to the selected item's reference point,
 * persists it at once. Otherwise it stores the kind and distance as a pending warning. saveEvent
 * is the follow-up that saves the last captured fix for that kind whatever the distance. Both hand
 * the same UI states, database and session objects to persist, with latitude, longitude and
 * accuracy as the payload.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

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
