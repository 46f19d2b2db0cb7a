package org.obvivio.field.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

// How records saved on this device show on top of the class data downloaded at cachedAt.
object NativeQueue {
    private val queued = listOf(DeliveryState.PENDING, DeliveryState.SENDING, DeliveryState.AUTH_REQUIRED, DeliveryState.WAITING_SERVICE)

    // A record counts while it is on its way, or once the portal took it after the download.
    fun currentEvent(record: FieldRecord, cachedAt: Long): Boolean =
        record.state !in listOf(DeliveryState.LOCAL_ONLY, DeliveryState.NEEDS_REVIEW) &&
            (record.state != DeliveryState.SYNCED || record.acknowledgedAt > cachedAt)

    fun localEvent(records: List<FieldRecord>, kind: RecordKind, classId: Int, cachedAt: Long): Boolean =
        records.any { it.kind == kind && currentEvent(it, cachedAt) && JSONObject(it.payload).optInt("classId") == classId }

    // The downloaded row with a class date saved here since; the row itself is left unchanged.
    fun classProjection(selected: JSONObject, records: List<FieldRecord>, cachedAt: Long): JSONObject {
        val row = JSONObject(selected.toString())
        val classId = row.optInt("classId", row.optInt("id"))
        records.filter { it.kind == RecordKind.SET_CLASS_DATE && currentEvent(it, cachedAt) }
            .map { JSONObject(it.payload) to it.updatedAt }
            .filter { (payload, _) -> payload.optInt("classId") == classId && payload.optString("date").isNotBlank() }
            .maxByOrNull { it.second }
            ?.let { (payload, _) -> row.put("date", payload.getString("date")).put("localDateChanged", true) }
        return row
    }

    // EPEP classes start on their own date, as the anchored clock reads it here.
    fun epepStartDateAllowed(row: JSONObject, anchoredNow: Instant): Boolean =
        runCatching { LocalDate.parse(row.optString("date").take(10)) }.getOrNull() ==
            anchoredNow.atZone(ZoneId.systemDefault()).toLocalDate()

    // Server participants with their attendance, then this device's additions, edits, deletions
    // and attendance in the order they were saved.
    fun roster(participants: List<JSONObject>, attendance: List<JSONObject>, local: List<FieldRecord>, cachedAt: Long): List<JSONObject> {
        val rows = participants.map { JSONObject(it.toString()) }.toMutableList()
        fun id(row: JSONObject) = row.optInt("participantId", row.optInt("id"))
        rows.forEach { row -> attendance.lastOrNull { id(it) == id(row) && id(row) > 0 }?.let { row.put("attendanceStatus", it.optString("attendanceStatus")) } }
        fun find(payload: JSONObject) = rows.firstOrNull {
            (payload.optInt("participantId") > 0 && id(it) == payload.optInt("participantId")) ||
                (payload.optString("participantLocalId").isNotBlank() && it.optString("localId") == payload.optString("participantLocalId"))
        }
        for (record in local.filter { currentEvent(it, cachedAt) }.sortedBy { it.updatedAt }) {
            val payload = JSONObject(record.payload)
            when (record.kind) {
                RecordKind.PARTICIPANT -> {
                    val existing = find(payload) ?: rows.firstOrNull { it.optString("localId") == record.id }
                    val row = existing ?: JSONObject().put("localId", record.id).also { rows += it }
                    payload.keys().forEach { if (it != "attachments" && it != "dependsOn") row.put(it, payload.get(it)) }
                    if (existing == null) row.put("localEntryOrder", payload.optLong("localEntryOrder", record.updatedAt))
                    row.put("deliveryState", record.state.title)
                }
                RecordKind.PARTICIPANT_DELETE -> find(payload)?.let(rows::remove)
                RecordKind.ATTENDANCE -> find(payload)?.put("attendanceStatus", payload.optString("attendance"))
                else -> Unit
            }
        }
        return rows
    }

    // Queued records of the same class, or of its batch when either record is batch-wide, go first.
    fun dependencies(records: List<FieldRecord>, kind: RecordKind, payload: JSONObject, id: String?): List<String> {
        val classId = payload.optInt("classId")
        val batchId = payload.optInt("batchId")
        return records.filter { it.id != id && it.syncProtocol == 1 && it.state in queued }.filter {
            val other = JSONObject(it.payload)
            val sameClass = classId > 0 && other.optInt("classId") == classId
            val sameBatch = batchId > 0 && other.optInt("batchId") == batchId && (classId <= 0 || other.optInt("classId") <= 0)
            sameClass || sameBatch
        }.map { it.id }
    }
}
