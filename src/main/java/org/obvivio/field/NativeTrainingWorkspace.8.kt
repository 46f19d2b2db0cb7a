/*
 * Shared building blocks for a training-class workspace: a class card, resets of the section,
 * message and selection state, rules for which tools are enabled, and tool navigation. The
 * long-running actions, class navigation and saving a record, build their block first and hand it
 * to work together with the shared scope, busy flag and message state. Tools in the UPBOCW
 * programme are gated by the busy flag, the class stage and allowed checks for each RecordKind.
 * The EPEP live stream opens only for a running class with no local end event, and participant
 * saves all go through save with a fixed record kind.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

// Class card: title, class day, date, status and venue.
@Composable fun classRowContent(row: JSONObject) = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
    Text(label(row, "title", "batchName"), fontWeight = FontWeight.Bold)
    // optInt gives 0 when "day" is missing or not numeric, so a card without a day reads "Class
    // 0".
    Text(
        "Class ${row.optInt("day")} · ${label(row, "date")} · ${label(row, "status")}",
        color = Teal, fontSize = 12.sp,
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
 * The enabled state comes entirely from toolActive; programme and classStage change only the label
 * text.
 */
@Composable internal fun toolContent(
    icon: ImageVector, toolActive: Boolean, sectionColours: Map<String, Color>,
    title: String, programme: Programme, classStage: String,
) {
    val enabled = toolActive
    Column(
        Modifier, horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A title with no entry in sectionColours is tinted Teal when enabled, and Gray when
        // disabled.
        Icon(icon, null, tint = if (enabled) sectionColours[title] ?: Teal else Color.Gray)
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
