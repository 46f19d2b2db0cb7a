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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
private fun JSONObject.label(vararg keys: String): String = keys.firstNotNullOfOrNull {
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
    classContext: MutableState<JSONObject>? = null,
    onHome: (() -> Unit)? = null
) {
    // Only these two programmes use class navigation, which controls the default section, the
    // catalog refresh of the selected class, and the write-back to classContext.
    val classNavigation = programme in setOf(Programme.UPBOCW, Programme.EPEP)
    val api = remember { FieldApiClient(activity, timeoutMs = 5000) }
    val sessions = remember { FieldSessionStore(activity) }
    val scope = rememberCoroutineScope()
    var catalog by remember(owner, programme) { mutableStateOf(JSONObject()) }
    // The saver keeps the selected class across activity recreation; the first value comes from
    // the "class" entry of classContext.
    var selected by rememberSaveable(owner, programme, stateSaver = SmNullableJsonSaver) {
        mutableStateOf(classContext?.value?.optJSONObject("class"))
    }
    var contextReady by remember(owner, programme) { mutableStateOf(false) }
    var liveScreen by remember(owner, programme) { mutableStateOf(false) }
    var selectedBatch by rememberSaveable(owner, programme, stateSaver = SmNullableJsonSaver) {
        mutableStateOf(classContext?.value?.optJSONObject("batch"))
    }
    var classFilter by rememberSaveable(owner, programme) { mutableStateOf("") }
    var detail by remember(owner, programme) { mutableStateOf(JSONObject()) }
    var section by rememberSaveable(owner, programme, initialSection) {
        // With class navigation, no draft and initialSection "Tasks", the section starts as
        // "Classes"; "Reports" is always kept as given.
        mutableStateOf(if (classNavigation && draft == null && initialSection != "Reports") "Classes" else initialSection)
    }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    BusyOverlay(busy)
    var cachedAt by remember { mutableLongStateOf(0L) }
    var clockTick by remember { mutableLongStateOf(0L) }
    // Ticks every 30 s so the anchored clock is recomputed.
    LaunchedEffect(owner, programme) {
        // Loops until the effect is cancelled, either by an owner or programme change or by
        // leaving composition.
        while (true) { delay(30_000L); clockTick += 1 }
    }
    // Recomputed whenever the 30 s tick fires or a load updates cachedAt.
    val anchoredNow = remember(programme, clockTick, cachedAt) { sessions.anchoredNow(programme) }
    val classId = selected?.number("classId", "id") ?: 0
    // A selected class that lacks batchId yields 0 rather than null, so selectedBatch is consulted
    // only when no class is selected; {"classId":3} with batch {"id":9} gives batchId 0.
    val batchId = selected?.number("batchId") ?: selectedBatch?.number("batchId", "id") ?: 0
    var taskConfirm by remember { mutableStateOf<RecordKind?>(null) }
    var gps by remember { mutableStateOf<CaptureFix?>(null) }
    var uncertain by remember(draft?.id) { mutableStateOf(false) }

    // Runs a block on the composition scope with busy set; any exception becomes the shown
    // message, and busy is cleared in every case.
    fun work(block: suspend () -> Unit) {
        scope.launch {
            busy = true; message = ""
            try { block() } catch (error: Exception) { message = error.message ?: "Training refresh failed." } finally { busy = false }
        }
    }

    // Fetches detail off the main thread and stamps cachedAt, which the receipt check below
    // compares against. With class navigation, it swaps in the catalog's copy of the class,
    // falling back to the object that was passed.
    suspend fun loadDetail(cls: JSONObject) {
        val classKey = cls.number("classId", "id")
        detail = withContext(Dispatchers.IO) { api.classDetail(programme, owner, classKey) }
        cachedAt = System.currentTimeMillis()
        gps = null
        if (classNavigation) {
            selected = catalog.rows("classes").firstOrNull { it.number("classId", "id") == classKey } ?: cls
        }
    }

    // Active only while something is selected: the first back press clears the class and its
    // detail, and a second one clears the batch.
    BackHandler(selected != null || selectedBatch != null) {
        message = ""
        gps = null
        if (selected != null) {
            selected = null
            detail = JSONObject()
            if (classNavigation || programme == Programme.EPEP) section = "Classes"
        } else {
            selectedBatch = null
        }
    }

    // Prefers the record from the live list with the same id, so revision and state changes to the
    // draft are seen.
    val currentDraft = records.firstOrNull { it.id == draft?.id } ?: draft

    // Re-evaluated whenever the draft's revision or delivery state changes; with no draft the flag
    // is false.
    LaunchedEffect(owner, currentDraft?.revision, currentDraft?.state) {
        uncertain = currentDraft?.let { record ->
            withContext(Dispatchers.IO) { db.isDeliveryUncertain(owner, record) }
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
        work {
            catalog = withContext(Dispatchers.IO) { api.trainingCatalog(programme, owner) }
            cachedAt = System.currentTimeMillis()
            if (classNavigation && draft == null && initialSection != "Reports") {
                classContext?.value?.let { context ->
                    context.optJSONObject("class")?.let { selected = it }
                    context.optJSONObject("batch")?.let { selectedBatch = it }
                }
            }
            selected?.let { loadDetail(it) }
            contextReady = true
        }
    }

    // Waiting for contextReady keeps the initial empty selection from overwriting classContext
    // before the catalog load has restored it.
    LaunchedEffect(selected, selectedBatch, contextReady) {
        if (contextReady && classNavigation && initialSection != "Reports" && draft == null) {
            classContext?.value = JSONObject().apply {
                selected?.let { put("class", it) }
                selectedBatch?.let { put("batch", it) }
            }
        }
    }

    var distanceWarning by remember { mutableStateOf<Pair<RecordKind, Double>?>(null) }
    var requestedLocation by remember { mutableStateOf<RecordKind?>(null) }

    // Builds the payload from the current classId, batchId and anchored clock, then queues it
    // against the current draft before calling onSaved.
    fun submitTask(kind: RecordKind) {
        taskConfirm = null
        work {
            val payload = JSONObject()
                .put("classId", classId)
                .put("batchId", batchId)
                .put("capturedAt", anchoredNow.toString())
            withContext(Dispatchers.IO) { db.queue(owner, programme, kind, payload.toString(), currentDraft) }
            onSaved()
        }
    }

    // Reads and clears the pending kind before acting, so a result that arrives with nothing
    // pending does nothing. If every permission is denied, a message is shown instead of
    // capturing.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val kind = requestedLocation
        requestedLocation = null
        if (kind == null) return@rememberLauncherForActivityResult
        if (grants.values.none { it }) {
            message = "Location permission was not granted."
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            gps = captureLocation()
            submitTask(kind)
        }
    }

    // Uses the selection as it stands when the effect starts, that is, the saved or context value.
    LaunchedEffect(owner, programme) {
        selected?.let { cls -> work { loadDetail(cls) } }
    }

    // Latest acknowledgement time among synced records of this batch, or 0 if there are none.
    val newestReceipt = records
        .filter { it.state == DeliveryState.SYNCED && JSONObject(it.payload).optInt("batchId") == batchId }
        .maxOfOrNull { it.acknowledgedAt } ?: 0L

    // Reload the class once the server has acknowledged newer records than the cached copy.
    LaunchedEffect(classId, newestReceipt) {
        // If cachedAt is 1000 and newestReceipt is 1500, detail reloads, and loadDetail then moves
        // cachedAt past the receipt so the reload does not repeat. The check is skipped while
        // another load is busy.
        if (programme == Programme.UPBOCW && batchId > 0 && newestReceipt > cachedAt && isOnline(activity) && !busy) {
            work { selected?.let { loadDetail(it) } }
        }
    }

    // The live screen replaces the whole workspace; the return also skips both dialogs.
    if (liveScreen && programme == Programme.EPEP && selected != null) {
        Column {
            Row {
                FieldOutlinedButton({ liveScreen = false; section = "Classes" }) { Text("Back") }
                if (onHome != null) {
                    IconButton({ liveScreen = false; onHome() }) {
                        Icon(Icons.Default.Home, contentDescription = "Home")
                    }
                }
            }
            NativeEpepLiveScreen(
                activity,
                classId,
                selected!!.optInt("day"),
                { liveScreen = false; section = "Classes" },
                { liveScreen = false; section = "Reports" })
        }
        return
    }

    // A change of class, batch or section gives a new key and discards the page's remembered
    // state; other programmes use one fixed key.
    key(if (classNavigation) "$classId:${selectedBatch?.number("batchId", "id")}:$section" else "workspace") {
        PageColumn(classNavigation) {
            if (message.isNotBlank()) Text(message)
            if (localRows.isNotEmpty()) Text("${localRows.size} saved on this device")
            catalog.rows("classes").forEach { cls ->
                FieldOutlinedButton({ selected = cls }) { Text(cls.label("className", "name")) }
            }
        }
    }

    // Saving anyway queues the task despite the distance, while cancelling also drops the captured
    // fix.
    distanceWarning?.let { (kind, distance) ->
        AlertDialog(
            onDismissRequest = { distanceWarning = null },
            confirmButton = {
                TextButton({ distanceWarning = null; submitTask(kind) }) { Text("Save anyway") }
            },
            dismissButton = {
                TextButton({ distanceWarning = null; gps = null }) { Text("Cancel") }
            },
            title = { Text("Check location") },
            text = { Text("This ${kind.name} is ${distance.toInt()} m away from the class location.") }
        )
    }

    // Confirming calls submitTask, which closes this dialog by clearing taskConfirm.
    taskConfirm?.let { kind ->
        AlertDialog(
            onDismissRequest = { taskConfirm = null },
            confirmButton = {
                TextButton({ submitTask(kind) }) { Text("Save") }
            },
            dismissButton = {
                TextButton({ taskConfirm = null }) { Text("Cancel") }
            },
            title = { Text("Confirm ${kind.name}") },
            text = { Text("Record this for batch $batchId of ${selected?.label("className", "name").orEmpty()}?") }
        )
    }
}
