// Part of the stand-in portal: a small working stand-in for the portal's field API, used by tests
// and the app's start because the real portal can't be had. This file holds the portal's data in
// memory, loaded from stubs/seed.json, and builds what bootstrap, class_details and reports serve.
package org.obvivio.field.stubs

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal class PortalError(val status: Int, val code: String, message: String) : Exception(message)

internal fun reject(status: Int, code: String, message: String): Nothing = throw PortalError(status, code, message)

/** A stored file: its descriptor {uploadId, kind, name, mimeType, path} and its bytes. */
internal class Upload(val info: JSONObject, val bytes: ByteArray) {
    val path: String get() = info.getString("path")
}

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull(this::optJSONObject)

internal fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else (0 until length()).map(this::optInt)

private val random = SecureRandom()

internal fun randomToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

// The kinds the app may capture after a class start it has saved but not yet synced.
internal val activityKinds = listOf("PARTICIPANT_IMPORT", "ATTENDANCE_IMPORT", "TOPICS", "FEEDBACK", "EVIDENCE", "MEDIA_DELETE")

internal class PortalData(seed: File) {
    // Portal and device share one machine in tests and runs, so "today" is the system zone's today.
    val zone: ZoneId = ZoneId.systemDefault()
    private val json = JSONObject(seed.readText())
    val accounts = json.getJSONArray("accounts").objects()
    val questions: JSONArray = json.getJSONArray("questions")
    val topicCatalog = json.getJSONArray("topics").objects()
    val batches = json.getJSONArray("batches").objects()
    val classes = json.getJSONArray("classes").objects()
    val participants = json.getJSONArray("participants").objects().associateByTo(LinkedHashMap()) { it.getInt("id") }
    val uploads = LinkedHashMap<String, Upload>()
    private var revision = 1
    private var lastParticipantId = participants.keys.maxOrNull() ?: 0
    private var lastMediaId = 0

    init {
        val now = LocalTime.now(zone)
        participants.values.forEach { it.put("serverRevision", "1") }
        json.getJSONArray("uploads").objects().forEach {
            val bytes = File(seed.absoluteFile.parentFile, it.remove("file") as String).readBytes()
            uploads[it.getString("uploadId")] = Upload(it, bytes)
        }
        classes.forEach { c ->
            c.put("date", LocalDate.now(zone).plusDays(c.optLong("dayOffset")).toString()).remove("dayOffset")
            // A class that started a while ago today, but never before midnight.
            (c.remove("startedMinutesAgo") as? Int)?.let { minutes ->
                c.put("startTime", clock(now.minusMinutes(minutes.toLong()).takeIf { it <= now } ?: LocalTime.MIDNIGHT))
            }
            listOf("startTime", "endTime", "startGeoLocation", "hint").forEach { c.put(it, c.optString(it)) }
            listOf("roster", "attendance", "feedback", "topicIds", "detailIds", "evidence", "portalAttendance")
                .forEach { c.put(it, c.optJSONArray(it) ?: JSONArray()) }
            listOf("serverRevision", "topicsRevision", "evidenceRevision").forEach { c.put(it, "1") }
            c.put("paidLocked", c.optBoolean("paidLocked"))
            (c.getJSONArray("attendance").objects() + c.getJSONArray("feedback").objects()).forEach { it.put("serverRevision", "1") }
            c.getJSONArray("evidence").objects().forEach {
                it.put("path", uploads.getValue(it.getString("uploadId")).path)
                lastMediaId = maxOf(lastMediaId, it.getInt("mediaId"))
            }
        }
    }

    fun clock(time: LocalTime): String = time.format(DateTimeFormatter.ofPattern("HH:mm:ss"))

    private fun today(): String = LocalDate.now(zone).toString()

    /** Each applied change takes the next revision, which the changed objects keep as their serverRevision. */
    fun nextRevision(): String = (++revision).toString()

    fun currentRevision(): String = revision.toString()

    fun nextParticipantId(): Int = ++lastParticipantId

    fun nextMediaId(): Int = ++lastMediaId

    fun batch(batchId: Int): JSONObject = batches.first { it.getInt("batchId") == batchId }

    fun batchClasses(batchId: Int): List<JSONObject> = classes.filter { it.getInt("batchId") == batchId }

    fun ownBatch(userId: Int, batchId: Int): JSONObject =
        batches.firstOrNull { it.getInt("batchId") == batchId && it.getInt("trainerId") == userId }
            ?: reject(404, "NOT_FOUND", "This batch is not assigned to you.")

    fun ownClass(userId: Int, classId: Int): JSONObject =
        classes.firstOrNull { it.getInt("classId") == classId && batch(it.getInt("batchId")).getInt("trainerId") == userId }
            ?: reject(404, "NOT_FOUND", "This class is not assigned to you.")

    fun started(c: JSONObject) = c.getString("startTime").isNotBlank()
    fun ended(c: JSONObject) = c.getString("endTime").isNotBlank()
    fun completed(c: JSONObject) = c.getString("status") == "Completed"
    fun batchCompleted(b: JSONObject) = b.optString("status") == "Completed"

    // The stages the app itself reads from status, startTime and endTime.
    private fun stage(c: JSONObject): String =
        if (completed(c)) "Completed" else if (ended(c)) "Ended" else if (started(c)) "Running" else "Scheduled"

    fun roster(c: JSONObject): List<JSONObject> = c.getJSONArray("roster").ints().mapNotNull { participants[it] }

    fun bootstrap(userId: Int): JSONObject {
        val own = batches.filter { it.getInt("trainerId") == userId }.sortedBy { it.getInt("batchId") }
        val ownClasses = own.flatMap { b -> batchClasses(b.getInt("batchId")).sortedBy { it.getInt("day") } }
        return JSONObject().put("batches", JSONArray(own.map(::batchRow))).put("classes", JSONArray(ownClasses.map(::classRow)))
    }

    private fun batchRow(b: JSONObject): JSONObject {
        val own = batchClasses(b.getInt("batchId"))
        val dates = own.map { it.getString("date") }.sorted()
        val status = if (batchCompleted(b)) "Completed" else if (own.any { started(it) || completed(it) }) "Running" else "Scheduled"
        return JSONObject()
            .put("batchId", b.getInt("batchId")).put("title", b.getString("title")).put("status", status)
            .put("venue", b.optString("venue"))
            .put("externalBatchCode", b.optString("externalBatchCode"))
            .put("externalBatchCodeRevision", b.optString("externalBatchCodeRevision"))
            .put("canEditExternalBatchCode", !batchCompleted(b))
            .put("dateFrom", dates.firstOrNull().orEmpty()).put("dateTo", dates.lastOrNull().orEmpty())
    }

    private fun classRow(c: JSONObject): JSONObject {
        val stage = stage(c)
        val open = !c.getBoolean("paidLocked") && !batchCompleted(batch(c.getInt("batchId")))
        val live = open && stage == "Running"
        val row = JSONObject()
        listOf("classId", "batchId", "day", "title", "status", "date", "startTime", "endTime", "hint", "paidLocked",
            "trainingGeo", "startGeoLocation", "serverRevision").forEach { row.put(it, c.get(it)) }
        return row.put("venue", c.optString("venue").ifBlank { batch(c.getInt("batchId")).optString("venue") })
            // A class starts on its own date; one dated otherwise needs SET_CLASS_DATE first.
            .put("canStart", open && stage == "Scheduled" && c.getString("date") == today())
            .put("canEnd", live).put("canCapture", live).put("canEditParticipants", live).put("canEditMedia", live)
            .put("canReschedule", false)
            .put("canCaptureAfterStart", open && stage in listOf("Scheduled", "Running"))
    }

    private fun allowedActions(c: JSONObject): List<String> {
        val b = batch(c.getInt("batchId"))
        if (batchCompleted(b)) return emptyList()
        val actions = mutableListOf("SET_EXTERNAL_BATCH_CODE")
        if (!c.getBoolean("paidLocked")) when (stage(c)) {
            "Scheduled" -> actions += listOfNotNull("CLASS_START".takeIf { c.getString("date") == today() }, "SET_CLASS_DATE")
            "Running" -> actions += listOf("CLASS_END", "ATTENDANCE") + activityKinds
            "Ended" -> actions += "COMPLETE_CLASS"
        }
        if (batchClasses(b.getInt("batchId")).all(::completed)) actions += "COMPLETE_BATCH"
        return actions
    }

    fun details(userId: Int, classId: Int, batchId: Int): JSONObject {
        val c = ownClass(userId, classId)
        if (batchId > 0 && batchId != c.getInt("batchId")) reject(404, "NOT_FOUND", "This class is not part of that batch.")
        val row = classRow(c)
        val attendance = c.getJSONArray("attendance").objects()
        val earlier = batchClasses(c.getInt("batchId")).filter { it.getInt("day") < c.getInt("day") }.sortedBy { it.getInt("day") }
        val people = roster(c).map { p ->
            val mark = attendance.firstOrNull { it.getInt("participantId") == p.getInt("id") }
            JSONObject(p.toString()).put("participantId", p.getInt("id")).put("attendanceStatus", mark?.getString("attendanceStatus").orEmpty())
        }
        return JSONObject()
            .put("class", row).put("batch", batchRow(batch(c.getInt("batchId"))))
            .put("participants", JSONArray(people))
            .put("attendance", c.getJSONArray("attendance")).put("feedback", c.getJSONArray("feedback"))
            .put("questions", questions)
            .put("topics", topics(c, earlier)).put("topicsRevision", c.getString("topicsRevision"))
            .put("evidence", JSONArray(c.getJSONArray("evidence").objects().map(::evidenceRow)))
            .put("evidenceRevision", c.getString("evidenceRevision"))
            .put("mediaRequirements", json.getJSONObject("mediaRequirements"))
            .put("previousClasses", JSONArray(earlier.map { JSONObject().put("classId", it.getInt("classId")).put("status", it.getString("status")) }))
            .put("allowedActions", JSONArray(allowedActions(c)))
            .put("allowedAfterStart", JSONArray(if (row.getBoolean("canCaptureAfterStart")) activityKinds else emptyList()))
            // An opaque lease that lets the app start or end this class offline for a day.
            .put("offlineLease", randomToken())
            .put("leaseExpiresAt", Instant.now().plus(24, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
            .put("fieldRules", JSONArray()).put("options", JSONObject()).put("rescheduleReasons", JSONArray())
    }

    private fun topics(c: JSONObject, earlier: List<JSONObject>): JSONArray {
        val topicIds = c.getJSONArray("topicIds").ints()
        val detailIds = c.getJSONArray("detailIds").ints()
        val taught = earlier.flatMap { it.getJSONArray("detailIds").ints() }.toSet()
        return JSONArray(topicCatalog.map { topic ->
            val details = topic.getJSONArray("details").objects().map { d ->
                val id = d.getInt("id")
                JSONObject().put("id", id).put("description", d.getString("description"))
                    .put("selected", id in detailIds).put("alreadyTaught", id in taught)
            }
            JSONObject().put("id", topic.getInt("id")).put("title", topic.getString("title"))
                .put("selected", topic.getInt("id") in topicIds).put("details", JSONArray(details))
        })
    }

    // The app matches a server row to its own EVIDENCE record by comparing id with the acked
    // serverId, so id is "media:<n>"; mediaId is the number MEDIA_DELETE sends back.
    private fun evidenceRow(e: JSONObject): JSONObject = JSONObject()
        .put("id", "media:${e.getInt("mediaId")}").put("mediaId", e.getInt("mediaId"))
        .put("type", e.getString("type")).put("evidenceType", e.getString("type"))
        .put("path", e.getString("path")).put("previewPath", e.getString("path")).put("notes", e.optString("notes"))

    fun reports(userId: Int): JSONObject {
        val own = batches.filter { it.getInt("trainerId") == userId }
        val ownClasses = own.flatMap { batchClasses(it.getInt("batchId")) }
        val stages = ownClasses.groupingBy(::stage).eachCount()
        val marks = ownClasses.flatMap { it.getJSONArray("attendance").objects() }.map { it.getString("attendanceStatus") }
        val sheets = ownClasses.flatMap { it.getJSONArray("evidence").objects() }.groupBy { it.getString("type") == "SignedAttendance" }
        val report = JSONObject().put("batches", own.size).put("batchesCompleted", own.count(::batchCompleted))
        listOf("Scheduled", "Running", "Ended", "Completed").forEach { report.put("classes$it", stages[it] ?: 0) }
        return report
            .put("participants", ownClasses.flatMap { it.getJSONArray("roster").ints() }.distinct().size)
            .put("attendanceMarks", marks.size)
            // In and Out punches both mean the worker came; only Absent does not.
            .put("presentMarks", marks.count { !it.equals("Absent", true) })
            .put("feedbackResponses", ownClasses.sumOf { it.getJSONArray("feedback").length() })
            .put("mediaItems", sheets[false].orEmpty().size).put("attendanceSheets", sheets[true].orEmpty().size)
    }

    fun upload(input: JSONObject): JSONObject {
        val uploadId = input.optString("uploadId").trim()
        if (uploadId.isBlank()) reject(400, "BAD_REQUEST", "The upload has no uploadId.")
        val upload = uploads.getOrPut(uploadId) {
            // The MIME decoder also takes Base64 broken into lines.
            val bytes = runCatching { Base64.getMimeDecoder().decode(input.optString("data")) }.getOrNull()
            if (bytes == null || bytes.isEmpty()) reject(422, "INVALID_UPLOAD", "The uploaded file is empty or damaged.")
            val name = input.optString("name").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
                .trimStart('.').take(80).ifBlank { "file" }
            Upload(JSONObject().put("uploadId", uploadId).put("kind", input.optString("kind")).put("name", name)
                .put("mimeType", input.optString("mimeType").ifBlank { "application/octet-stream" })
                .put("path", "/Uploads/field/${uploads.size + 1}/$name"), bytes)
        }
        return JSONObject().put("uploadId", uploadId).put("path", upload.path)
    }

    // The held objects as they are, with each batch's current status and each class's roster people.
    fun state(): JSONObject = JSONObject()
        .put("batches", JSONArray(batches.map { JSONObject(it.toString()).put("status", batchRow(it).getString("status")) }))
        .put("classes", JSONArray(classes.map { JSONObject(it.toString()).put("participants", JSONArray(roster(it))) }))
        .put("participants", JSONArray(participants.values))
        .put("uploads", JSONArray(uploads.values.map { JSONObject(it.info.toString()).put("size", it.bytes.size) }))
}
