/*
 * Decides whether a record kind may be captured for one class, using a chain of early refusals and
 * then a final per-kind rule. The selected row is projected against the queued records. Lock and
 * completion status, supported kinds, the UPBOCW start and end window, pending closures and the
 * server's allowed actions are then checked in turn. Queued CLASS_START and CLASS_END records
 * count alongside the server's start and end times.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.Instant
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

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
