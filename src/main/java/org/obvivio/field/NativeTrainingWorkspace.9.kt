/*
 * Routes each kind of training workspace edit to one caller-supplied save callback, with each
 * helper fixing the record kind and choosing the base revision. Attendance and evidence pass null
 * so the saver's default applies, while deletes, topics and feedback pass a stored revision. The
 * two card composables hand a matching draft and a read-only flag to their entry forms and send
 * submitted payloads through these same helpers.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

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
