package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal object SmTrainingWorkspace {

    // Stamps the payload with the open class and stores it locally for background sync.
    private suspend fun saveToQueue(
        activity: Activity,
        db: FieldDatabase,
        owner: String,
        current: MutableState<JSONObject?>,
        detail: MutableState<JSONObject>,
        message: MutableState<String>,
        onSaved: () -> Unit,
        kind: RecordKind,
        payload: JSONObject,
        base: String = "",
        id: String? = null,
    ) {
        // Each check below throws before the payload is touched, so a refused save changes nothing
        // and stores nothing.
        val row = checkNotNull(currentRow(current)) { "Open a class first." }
        val batchState = checkNotNull(detailState(detail).optJSONObject("class")) {
            "Download class configuration first."
        }
        // optBoolean yields false for a missing key, so a class config without "canCapture" is
        // treated as read-only.
        require(batchState.optBoolean("canCapture") && !batchState.optBoolean("paidLocked")) {
            "This class is read-only. Refresh its current status."
        }
        // Only participant edits and deletions need "canEditParticipants"; other record kinds pass
        // this check whatever its value.
        require(
            kind !in listOf(RecordKind.PARTICIPANT, RecordKind.PARTICIPANT_DELETE) ||
                batchState.optBoolean("canEditParticipants")
        ) {
            "Participant changes are disabled for this class."
        }
        // This mutates the caller's payload in place. getInt throws if classId, batchId or day is
        // absent or non-numeric, which aborts the save.
        payload
            .put("classId", row.getInt("classId"))
            .put("batchId", row.getInt("batchId"))
            .put("day", row.getInt("day"))
            .put("batchRef", row.optString("title"))
            .put("capturedAt", Instant.now().toString())
        // The existing records are read before saveForSync, so the new payload is not among the
        // records passed to the dependency calculation.
        withContext(Dispatchers.IO) {
            val existing = db.records(owner, Programme.SM)
            db.saveForSync(
                owner,
                Programme.SM,
                kind,
                payload,
                id,
                base,
                NativeQueue.dependencies(existing, kind, payload, id),
            )
        }
        // Sync is scheduled only after the local save returns; if the save throws, no sync is
        // scheduled and onSaved is not called.
        FieldSyncWorker.schedule(activity)
        onSaved()
        setMessage(message, "Saved on this device · automatic sync when connected.")
    }

    /**
     * Any page not listed, including "media", "participants" and "programs", goes back to
     * "classes".
     */
    private fun goBack(page: MutableState<String>) {
        setPage(
            page,
            when (currentPage(page)) {
                "location" -> "summary"
                "stream" -> "participants"
                "classes" -> "summary"
                "summary" -> "programs"
                else -> "classes"
            },
        )
    }

    fun onBackClick(page: MutableState<String>) {
        goBack(page)
    }

    fun onMediaClick(page: MutableState<String>) {
        setPage(page, "media")
    }

    fun onClassesClick(page: MutableState<String>) {
        setPage(page, "classes")
    }

    private fun control(control: MutableState<ClassSummary>): ClassSummary = control.value

    fun setControl(control: MutableState<ClassSummary>, summary: ClassSummary) {
        control.value = summary
    }

    fun onStartClick(
        activity: Activity,
        gateway: ProgramGateway,
        financialYear: MutableIntState,
        db: FieldDatabase,
        owner: String,
        overview: MutableState<JSONObject?>,
        message: MutableState<String>,
        batch: MutableState<JSONObject?>,
        page: MutableState<String>,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
    ) {
        work(scope, busy, message) {
            startWorkFlow(activity, gateway, financialYear, db, owner, overview, message, batch, page)
        }
    }

    fun onMessage(message: MutableState<String>, it: String) {
        setMessage(message, it)
    }

    // Keeps the refreshed class summary and reloads the overview in the background.
    fun onSummaryRefreshed(
        control: MutableState<ClassSummary>,
        activity: Activity,
        gateway: ProgramGateway,
        financialYear: MutableIntState,
        db: FieldDatabase,
        owner: String,
        overview: MutableState<JSONObject?>,
        message: MutableState<String>,
        batch: MutableState<JSONObject?>,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        fresh: ClassSummary,
    ) {
        // The new summary is stored before the reload starts, so it stays even if the reload
        // fails.
        setControl(control, fresh)
        work(scope, busy, message) {
            applyFreshSummary(activity, gateway, financialYear, db, owner, overview, message, batch)
        }
    }

    fun onSummaryMediaClick(page: MutableState<String>) {
        setPage(page, "media")
    }

    @Composable
    fun page(
        scope: CoroutineScope,
        activity: Activity,
        api: FieldApiClient,
        db: FieldDatabase,
        owner: String,
        current: MutableState<JSONObject?>,
        detail: MutableState<JSONObject>,
        classDetails: SnapshotStateMap<String, JSONObject>,
        records: List<FieldRecord>,
        onSaved: () -> Unit,
        page: MutableState<String>,
        busy: MutableState<Boolean>,
        message: MutableState<String>,
        overview: MutableState<JSONObject?>,
        batch: MutableState<JSONObject?>,
        financialYear: MutableIntState,
        downloaded: MutableLongState,
        gateway: ProgramGateway,
    ) {
        PageColumn(page.value in listOf("programs", "summary", "classes")) {
            pageContent(
                scope, activity, overview, gateway, db, owner, batch, api, current, detail,
                classDetails, records, onSaved, page, busy, message, financialYear, downloaded, this,
            )
        }
    }
}
