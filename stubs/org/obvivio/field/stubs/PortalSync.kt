// Part of the stand-in portal: a small working stand-in for the portal's field API, used by tests
// and the app's start because the real portal can't be had. This file applies one synced record
// (action "sync") to the portal's data. Each kind checks everything before it changes anything,
// so a rejected record leaves no trace.
package org.obvivio.field.stubs

import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Applies the app's stored request {recordId, revision, requestId, kind, payload, capturedAt, ...}; returns the ack. */
internal fun PortalData.applySync(userId: Int, request: JSONObject): JSONObject {
    val kind = request.optString("kind")
    val payload = request.optJSONObject("payload") ?: reject(400, "BAD_REQUEST", "The record has no payload.")
    val capturedAt = instant(payload.optString("capturedAt")) ?: instant(request.optString("capturedAt")) ?: Instant.now()
    val serverId = when (kind) {
        "SET_EXTERNAL_BATCH_CODE" -> setBatchCode(ownBatch(userId, payload.optInt("batchId")), payload)
        "COMPLETE_BATCH" -> completeBatch(ownBatch(userId, payload.optInt("batchId")))
        // An import is about the batch; the class it was saved in only names that batch.
        "PARTICIPANT_IMPORT" -> importParticipants(ownBatch(userId,
            payload.optInt("batchId").takeIf { it > 0 } ?: ownClass(userId, payload.optInt("classId")).getInt("batchId")))
        else -> {
            val c = ownClass(userId, payload.optInt("classId"))
            checkOpen(c)
            when (kind) {
                "CLASS_START", "CLASS_END" -> classEvent(c, payload, capturedAt, kind == "CLASS_START")
                "SET_CLASS_DATE" -> setClassDate(c, payload)
                "COMPLETE_CLASS" -> completeClass(c)
                "ATTENDANCE" -> markAttendance(c, payload)
                "ATTENDANCE_IMPORT" -> importAttendance(c)
                "PARTICIPANT" -> saveParticipant(c, payload)
                "PARTICIPANT_DELETE" -> deleteParticipant(c, payload)
                "TOPICS" -> saveTopics(c, payload)
                "FEEDBACK" -> saveFeedback(c, payload)
                "EVIDENCE" -> saveEvidence(c, payload)
                "MEDIA_DELETE" -> deleteMedia(c, payload)
                else -> reject(422, "UNSUPPORTED_KIND", "The portal does not accept $kind records.")
            }
        }
    }
    return JSONObject().put("recordId", request.getString("recordId")).put("revision", request.getInt("revision"))
        .put("serverId", serverId).put("serverRevision", currentRevision()).put("appliedAt", Instant.now().toString())
}

private fun instant(text: String): Instant? = runCatching { Instant.parse(text) }.getOrNull()

private fun PortalData.touch(c: JSONObject): String = nextRevision().also { c.put("serverRevision", it) }

private fun classRef(c: JSONObject) = "class:${c.getInt("classId")}"

private fun PortalData.checkOpen(c: JSONObject) {
    if (batchCompleted(batch(c.getInt("batchId")))) reject(409, "BATCH_CLOSED", "This batch is already completed.")
    if (completed(c)) reject(409, "CLASS_CLOSED", "This class is already completed.")
    if (c.getBoolean("paidLocked")) reject(409, "PAID_LOCKED", c.getString("hint").ifBlank { "This batch is financially locked." })
}

// A start sets the class Running on the day it was captured; an end only sets endTime, which the
// app reads as the Ended stage until COMPLETE_CLASS.
private fun PortalData.classEvent(c: JSONObject, payload: JSONObject, at: Instant, start: Boolean): String {
    if (start && started(c)) reject(409, "CLASS_STARTED", "This class has already been started.")
    if (!start && !started(c)) reject(409, "CLASS_NOT_STARTED", "Start this class before ending it.")
    if (!start && ended(c)) reject(409, "CLASS_ENDED", "This class has already been ended.")
    val lat = payload.optDouble("latitude")
    val lng = payload.optDouble("longitude")
    if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
        reject(422, "INVALID_LOCATION", "The class location is missing or invalid.")
    }
    val local = at.atZone(zone)
    if (start) {
        c.put("status", "Running").put("date", local.toLocalDate().toString())
            .put("startTime", clock(local.toLocalTime())).put("startGeoLocation", "$lat,$lng")
    } else {
        c.put("endTime", clock(local.toLocalTime())).put("endGeoLocation", "$lat,$lng")
    }
    touch(c)
    return classRef(c)
}

private fun PortalData.setClassDate(c: JSONObject, payload: JSONObject): String {
    if (started(c)) reject(409, "CLASS_STARTED", "The date of a started class cannot change.")
    val date = runCatching { LocalDate.parse(payload.optString("date")) }.getOrNull()
        ?: reject(422, "INVALID_DATE", "Choose a valid class date.")
    c.put("date", date.toString())
    touch(c)
    return classRef(c)
}

private fun PortalData.completeClass(c: JSONObject): String {
    if (!ended(c)) reject(409, "CLASS_NOT_ENDED", "End this class before completing it.")
    c.put("status", "Completed")
    touch(c)
    return classRef(c)
}

// The app names a participant by participantId, or in one feedback form by "participant".
private fun rosterId(c: JSONObject, payload: JSONObject): Int {
    val id = payload.optInt("participantId").takeIf { it > 0 } ?: payload.optString("participant").toIntOrNull() ?: 0
    if (id !in c.getJSONArray("roster").ints()) reject(404, "PARTICIPANT_NOT_FOUND", "This participant is not on the class roster.")
    return id
}

// Attendance and feedback hold one row per participant; a new row takes the old one's place.
private fun replaceRow(c: JSONObject, key: String, participantId: Int, row: JSONObject?) {
    val rows = c.getJSONArray(key).objects()
    val others = rows.filter { it.getInt("participantId") != participantId }
    val at = rows.indexOfFirst { it.getInt("participantId") == participantId }.takeIf { it >= 0 } ?: others.size
    c.put(key, JSONArray(if (row == null) others else others.take(at) + row + others.drop(at)))
}

private fun mark(participantId: Int, status: String, revision: String) =
    JSONObject().put("participantId", participantId).put("attendanceStatus", status).put("serverRevision", revision)

private fun PortalData.markAttendance(c: JSONObject, payload: JSONObject): String {
    val participantId = rosterId(c, payload)
    val status = payload.optString("attendance").trim().ifBlank { reject(422, "INVALID_ATTENDANCE", "Choose an attendance mark.") }
    replaceRow(c, "attendance", participantId, mark(participantId, status, touch(c)))
    return participantId.toString()
}

// Applies the marks the portal already holds for this class (e.g. from a face-attendance device)
// to the workers on the roster; marks of workers not on it wait for a participant import.
private fun PortalData.importAttendance(c: JSONObject): String {
    val revision = touch(c)
    val roster = roster(c)
    c.getJSONArray("portalAttendance").objects().forEach { held ->
        val person = roster.firstOrNull { it.optString("registrationNumber") == held.getString("registrationNumber") } ?: return@forEach
        replaceRow(c, "attendance", person.getInt("id"), mark(person.getInt("id"), held.getString("attendanceStatus"), revision))
    }
    return classRef(c)
}

// Completed classes keep the roster they were held with.
private fun PortalData.importParticipants(batch: JSONObject): String {
    val batchId = batch.getInt("batchId")
    if (batchCompleted(batch)) reject(409, "BATCH_CLOSED", "This batch is already completed.")
    val revision = nextRevision()
    batch.getJSONArray("registeredWorkers").objects().forEach { worker ->
        val number = worker.getString("registrationNumber")
        val person = participants.values.firstOrNull { it.getInt("batchId") == batchId && it.optString("registrationNumber") == number }
            ?: JSONObject().put("id", nextParticipantId()).put("batchId", batchId).also { person ->
                worker.keys().forEach { person.put(it, worker.get(it)) }
                participants[person.getInt("id")] = person.put("serverRevision", revision)
            }
        batchClasses(batchId).filter { !completed(it) && person.getInt("id") !in it.getJSONArray("roster").ints() }.forEach {
            it.getJSONArray("roster").put(person.getInt("id"))
            it.put("serverRevision", revision)
        }
    }
    return "batch:$batchId"
}

private val participantFields = listOf("name", "fatherName", "mobile", "gender", "age", "category", "occupation", "idType",
    "address", "participantCategory", "handicappedStatus")

private fun PortalData.saveParticipant(c: JSONObject, payload: JSONObject): String {
    if (payload.optString("name").isBlank()) reject(422, "INVALID_PARTICIPANT", "Enter the participant name.")
    val existing = if (payload.optInt("participantId") > 0) participants.getValue(rosterId(c, payload)) else null
    val photo = payload.optString("photoUploadId").takeIf { it.isNotBlank() }?.let {
        uploads[it] ?: reject(422, "UPLOAD_MISSING", "The participant photo has not been uploaded to the portal.")
    }
    val person = existing ?: JSONObject().put("id", nextParticipantId()).put("batchId", c.getInt("batchId")).also {
        participants[it.getInt("id")] = it
        c.getJSONArray("roster").put(it.getInt("id"))
    }
    participantFields.filter(payload::has).forEach { person.put(it, payload.optString(it).trim()) }
    // The portal keeps only a masked ID number.
    payload.optString("idNumber").trim().takeIf { it.isNotBlank() }?.let { person.put("idNumberMasked", "XXXX" + it.takeLast(4)) }
    photo?.let { person.put("photoPath", it.path) }
    person.put("serverRevision", touch(c))
    return person.getInt("id").toString()
}

private fun PortalData.deleteParticipant(c: JSONObject, payload: JSONObject): String {
    val participantId = rosterId(c, payload)
    c.put("roster", JSONArray(c.getJSONArray("roster").ints() - participantId))
    replaceRow(c, "attendance", participantId, null)
    replaceRow(c, "feedback", participantId, null)
    touch(c)
    return participantId.toString()
}

private fun PortalData.saveTopics(c: JSONObject, payload: JSONObject): String {
    val topicIds = payload.optJSONArray("topicIds").ints().distinct()
    val detailIds = payload.optJSONArray("detailIds").ints().distinct()
    val known = topicCatalog.associate { it.getInt("id") to it.getJSONArray("details").objects().map { d -> d.getInt("id") } }
    // Details count only under a chosen topic, as the app sends them.
    if (topicIds.any { it !in known } || detailIds.any { detail -> topicIds.none { detail in known[it].orEmpty() } }) {
        reject(422, "INVALID_TOPICS", "Choose topics and details from this class's list.")
    }
    c.put("topicIds", JSONArray(topicIds)).put("detailIds", JSONArray(detailIds)).put("topicsRevision", touch(c))
    return classRef(c)
}

private fun PortalData.saveFeedback(c: JSONObject, payload: JSONObject): String {
    val participantId = rosterId(c, payload)
    val questionIds = questions.objects().map { it.getInt("id").toString() }
    val given = payload.optJSONObject("ratings") ?: JSONObject()
    val ratings = JSONObject()
    given.keys().forEach { key ->
        val rating = given.optInt(key)
        if (key !in questionIds || rating !in 1..5) reject(422, "INVALID_RATING", "Rate each question from 1 to 5.")
        ratings.put(key, rating)
    }
    val row = JSONObject().put("participantId", participantId).put("ratings", ratings)
        .put("notes", payload.optString("notes").ifBlank { payload.optString("comment") })
    replaceRow(c, "feedback", participantId, row.put("serverRevision", touch(c)))
    return participantId.toString()
}

private fun PortalData.saveEvidence(c: JSONObject, payload: JSONObject): String {
    val uploadId = payload.optString("uploadId")
        .ifBlank { payload.optJSONArray("attachments").objects().firstOrNull()?.optString("uploadId").orEmpty() }
    val upload = uploads[uploadId] ?: reject(422, "UPLOAD_MISSING", "The attached file has not been uploaded to the portal.")
    val evidence = c.getJSONArray("evidence")
    // A later revision of the same record names the media it created through its serverId.
    val mediaId = payload.optString("serverId").removePrefix("media:").toIntOrNull()
    val row = evidence.objects().firstOrNull { it.getInt("mediaId") == mediaId }
        ?: JSONObject().put("mediaId", nextMediaId()).also { evidence.put(it) }
    row.put("type", payload.optString("evidenceType").ifBlank { "Photo" })
        .put("uploadId", uploadId).put("path", upload.path).put("notes", payload.optString("notes"))
    c.put("evidenceRevision", touch(c))
    return "media:${row.getInt("mediaId")}"
}

private fun PortalData.deleteMedia(c: JSONObject, payload: JSONObject): String {
    val raw = payload.opt("mediaId")
    val mediaId = (raw as? Number)?.toInt() ?: raw?.toString()?.removePrefix("media:")?.toIntOrNull() ?: 0
    val rows = c.getJSONArray("evidence").objects()
    if (rows.none { it.getInt("mediaId") == mediaId }) reject(404, "MEDIA_NOT_FOUND", "This media item is no longer on the portal.")
    c.put("evidence", JSONArray(rows.filter { it.getInt("mediaId") != mediaId })).put("evidenceRevision", touch(c))
    return "media:$mediaId"
}

private fun PortalData.setBatchCode(batch: JSONObject, payload: JSONObject): String {
    if (batchCompleted(batch)) reject(409, "BATCH_CLOSED", "This batch is already completed.")
    val code = payload.optString("externalBatchCode").trim()
    if (code.isBlank() || code.length > 100) reject(422, "INVALID_BATCH_CODE", "Enter a batch code of up to 100 characters.")
    nextRevision()
    val revision = (batch.optString("externalBatchCodeRevision").toIntOrNull() ?: 0) + 1
    batch.put("externalBatchCode", code).put("externalBatchCodeRevision", revision.toString())
    return "batch:${batch.getInt("batchId")}"
}

private fun PortalData.completeBatch(batch: JSONObject): String {
    if (batchCompleted(batch)) reject(409, "BATCH_CLOSED", "This batch is already completed.")
    if (!batchClasses(batch.getInt("batchId")).all(::completed)) reject(409, "BATCH_NOT_READY", "Complete every class of this batch first.")
    nextRevision()
    batch.put("status", "Completed")
    return "batch:${batch.getInt("batchId")}"
}
