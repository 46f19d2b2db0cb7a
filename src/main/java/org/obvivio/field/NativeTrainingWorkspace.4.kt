/*
 * Saves one training activity for the chosen class once it passes class, uncertainty and
 * availability checks, stamping it with batch, class, day and capture time. Class start and end
 * also need an anchored clock and an unexpired offline lease. Input errors surface as
 * IllegalArgumentException carrying user-facing text, thrown before anything is written.
 */
package org.obvivio.field

import android.app.Activity
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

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
