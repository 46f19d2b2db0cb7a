/*
 * Builds a Compose training workspace for one owner and programme, with small JSON helpers for
 * reading server rows. On start it fetches the training catalog and restores the selected class
 * and batch from the shared classContext. It then loads the class detail and, once ready, writes
 * the selection back to classContext. Saved records are filtered to the current class or batch,
 * and a confirmed task is queued into the database as a new record. Class detail is reloaded when
 * the server has acknowledged records newer than the cached copy.
 */
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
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
            NativeTrainingWorkspaceLambda248(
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
