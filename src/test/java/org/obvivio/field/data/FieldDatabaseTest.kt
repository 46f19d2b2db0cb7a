/*
 * Exercises FieldDatabase's outbox, where saveForSync queues numbered revisions of a record,
 * claimNext leases the oldest ready revision with its stored request, and acknowledge or fail
 * settles that lease. Each test gets a fresh database with autoSchedule off, closed after the
 * test, and one owner and programme pair. The helpers below save with a short pause so created_at
 * values differ. They also read the outbox table with raw SQL ordered by revision, so each
 * assertion sees one entry per revision. Calls inside a test depend on their order, since later
 * saves, acknowledgements and failures act on rows that earlier claims leased.
 */
package org.obvivio.field.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FieldDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = FieldDatabase(context, autoSchedule = false)
    private val owner = "upbocw:7"
    private val upbocw = Programme.UPBOCW
    /**
     * Claims record lease_until as now plus this value (checked against t + lease below), so
     * passing t + lease as now treats an earlier lease as expired, since equality already counts
     * as expired.
     */
    private val lease = FieldDatabase.LEASE_MILLIS

    /**
     * JUnit 4 builds a new instance for each test method, so each test opens and closes its own
     * database.
     */
    @After
    fun close() = db.close()

    @Test
    fun saveGuardsIdentityMappingAndQueuedRevisions() {
        val id = queue()
        // A known id saved under another owner is refused. So is the same owner saving it under
        // another kind, on the next line.
        rejects("Record belongs to a different workspace or activity.") {
            db.saveForSync("upbocw:8", upbocw, RecordKind.ATTENDANCE, classPayload(), id)
        }
        rejects("Record belongs to a different workspace or activity.") { queue(RecordKind.FEEDBACK, id = id) }
        // Ids returned by saveForSync pass and ids in any other form are refused; the third test
        // also shows a random UUID being refused as a foreign record on acknowledge.
        rejects("Invalid local record identity.") { queue(id = "record-1") }
        // Kotlin's require() without a message throws IllegalArgumentException with "Failed
        // requirement.", which is what a record listed as its own dependency gets.
        rejects("Failed requirement.") { queue(id = id, dependsOn = listOf(id)) }
        // A payload with no classId is refused for sync, which is why classPayload supplies
        // classId 3.
        rejects("Select an assigned batch or class before syncing.") { queue(payload = JSONObject().put("name", "Asha")) }
        // Only unmapped drafts may carry the capture time as epoch milliseconds.
        rejects("The capture time is invalid.") { queue(payload = classPayload().put("capturedAt", 0)) }

        // Revisions count up, ordinary kinds keep every unsent revision, and the server identity
        // of an acknowledged revision carries over.
        val sent = db.claimNext(owner, upbocw)!!
        // Revision 2 is saved while revision 1 is still leased, and revision 3 after the
        // acknowledgement.
        queue(id = id)
        assertTrue(db.acknowledge(sent, ack(sent, "41")))
        queue(id = id)
        // Three saves give revision 3, and the serverId "41" from acknowledging revision 1 carries
        // over while the record stays PENDING.
        assertEquals(Triple(3, "41", DeliveryState.PENDING), record(id).let { Triple(it.revision, it.serverId, it.state) })
        assertEquals(listOf("SYNCED", "PENDING", "PENDING"), outbox(id))

        // A training account saves on the device only, without a mapping, and never claims.
        val review = db.saveForSync("review:7", upbocw, RecordKind.ATTENDANCE, JSONObject())
        // This owner's record is stored as LOCAL_ONLY even though its empty payload has no
        // classId, which saveForSync refuses for the normal owner above.
        assertEquals(DeliveryState.LOCAL_ONLY, db.records("review:7", upbocw).single().state)
        assertTrue(outbox(review).isEmpty())
        // For this owner claimNext throws IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException::class.java) { db.claimNext("review:7", upbocw) }

        // An unmapped save is held for review and is not queued.
        val draft = record(db.save(owner, upbocw, RecordKind.EVIDENCE, JSONObject().put("capturedAt", 0)))
        assertEquals(DeliveryState.NEEDS_REVIEW, draft.state)
        assertEquals("Select the assigned batch and class before synchronizing this draft.", draft.message)
        // Zero epoch milliseconds is stored as the ISO-8601 instant string, so later readers see
        // text rather than a number.
        assertEquals("1970-01-01T00:00:00Z", JSONObject(draft.payload).getString("capturedAt"))
        assertTrue(outbox(draft.id).isEmpty())

        // A newer revision supersedes one that was held for review before it built a request.
        val evidence = queue(RecordKind.EVIDENCE, classPayload().put("attachments", unprepared()))
        // Restricted to this record, the claim finds nothing, because its only attachment lacks an
        // uploadId.
        assertNull(db.claimNext(owner, upbocw, onlyRecordId = evidence))
        queue(RecordKind.EVIDENCE, classPayload().put("attachments", JSONArray().put(upload("u1"))), evidence)
        // The held revision 1 becomes SUPERSEDED, unlike the attendance revisions above that all
        // stay.
        assertEquals(listOf("SUPERSEDED", "PENDING"), outbox(evidence))
        assertEquals(2, db.claimNext(owner, upbocw, onlyRecordId = evidence)!!.revision)

        // Support and location kinds keep only their newest unsent revision.
        val ticket = queue(RecordKind.SUPPORT_TICKET, JSONObject().put("subject", "GPS"))
        queue(RecordKind.SUPPORT_TICKET, JSONObject().put("subject", "GPS fails"), ticket)
        // Revision 1 is superseded right away, with no claim or acknowledgement in between.
        assertEquals(listOf("SUPERSEDED", "PENDING"), outbox(ticket))
    }

    @Test
    fun claimSendsTheOldestReadyRevisionWithResolvedReferences() {
        // A fixed now makes lease and retry times exact in the assertions below.
        val t = System.currentTimeMillis()
        val first = queue()
        queue(id = first)
        // The oldest row goes first even at a higher revision.
        val older = queue(RecordKind.SUPPORT_TICKET, JSONObject())
        queue(RecordKind.SUPPORT_TICKET, JSONObject(), older)
        // Setting created_at to 1 puts every revision of this ticket ahead of the attendance rows
        // saved earlier.
        makeOldest(older)

        val a = db.claimNext(owner, upbocw, t)!!
        // Revision 1 was superseded, so the oldest ready row is the ticket's revision 2.
        assertEquals(older to 2, a.recordId to a.revision)
        assertEquals(listOf("SUPERSEDED", "SENDING"), outbox(older))
        // lease_until is read back as text, hence the string comparison.
        assertEquals("${t + lease}", outbox(older, "lease_until")[1])
        assertEquals(DeliveryState.SENDING, record(older).state)
        val b = db.claimNext(owner, upbocw, t)!!
        assertEquals(first to 1, b.recordId to b.revision)
        // Revision 2 waits for revision 1, and the record at revision 2 does not show SENDING.
        assertNull(db.claimNext(owner, upbocw, t))
        assertEquals(DeliveryState.PENDING, record(first).state)

        db.fail(b, DeliveryState.PENDING, "Offline", retryAt = t + 1_000)
        // At t + 999 the failed row waits for retry_at and the ticket is still leased until t +
        // lease, so nothing is claimable.
        assertNull(db.claimNext(owner, upbocw, t + 999))
        // At lease expiry the row is taken back; the stored request is resent unchanged.
        val a2 = db.claimNext(owner, upbocw, t + lease)!!
        assertEquals(older to 2, a2.recordId to a2.attempts)
        assertNotEquals(a.leaseToken, a2.leaseToken)
        // retry_at t + 1_000 has passed by t + lease, so the failed row is claimed again with the
        // same stored request.
        val b2 = db.claimNext(owner, upbocw, t + lease)!!
        assertEquals(b.request.toString(), b2.request.toString())
        assertEquals(SyncPolicy.requestId(first, 1), b2.request.getString("requestId"))

        val now = t + lease
        val photos = JSONArray().put(upload("u1")).put(upload("u2"))
        val participant = queue(RecordKind.PARTICIPANT, classPayload().put("name", "Asha").put("attachments", photos))
        val mark = queue(payload = classPayload().put("participantLocalId", participant).put("attendance", "P"))
        val broken = queue(RecordKind.EVIDENCE, classPayload().put("attachments", unprepared()))
        val evidence = queue(RecordKind.EVIDENCE, classPayload()
            .put("attachments", JSONArray().put(upload("u3").put("name", "a.jpg")))
            .put("previousClassIds", JSONArray().put(2)).put("reschedulePlan", "plan"))
        val delete = queue(RecordKind.MEDIA_DELETE, classPayload().put("mediaLocalId", evidence))
        val after = queue(RecordKind.ACTIVITY, dependsOn = listOf(participant))

        // The earlier records are now leased or waiting, so the participant is the oldest ready
        // row.
        val p = db.claimNext(owner, upbocw, now)!!
        assertEquals(participant, p.recordId)
        val sentParticipant = p.request.getJSONObject("payload")
        assertEquals(
            """[{"uploadId":"u1","kind":"photo"},{"uploadId":"u2","kind":"photo"}]""",
            sentParticipant.getJSONArray("attachments").toString()
        )
        // photoUploadId takes the last attachment's uploadId, "u2" of "u1" and "u2", and the
        // payload gets no top-level uploadId.
        assertEquals("u2", sentParticipant.getString("photoUploadId"))
        assertFalse(sentParticipant.has("uploadId"))
        // The attendance mark waits for a participant id; the broken evidence goes to review and
        // the same claim moves on to the next row.
        val e = db.claimNext(owner, upbocw, now)!!
        assertEquals(evidence, e.recordId)
        val notPrepared = "This stored revision could not be prepared. " +
            "Review its linked participant and attachments before saving a correction."
        assertEquals(DeliveryState.NEEDS_REVIEW to notPrepared, record(broken).let { it.state to it.message })
        val sentEvidence = e.request.getJSONObject("payload")
        assertEquals("""[{"uploadId":"u3","kind":"photo"}]""", sentEvidence.getJSONArray("attachments").toString())
        // A single attachment's uploadId is copied up to the payload, and the attachment loses its
        // name.
        assertEquals("u3", sentEvidence.getString("uploadId"))
        assertFalse(sentEvidence.has("previousClassIds") || sentEvidence.has("reschedulePlan"))
        // delete and after depend on unacknowledged records and the mark still waits, so nothing
        // is ready.
        assertNull(db.claimNext(owner, upbocw, now))

        assertTrue(db.acknowledge(p, ack(p, "55")))
        assertTrue(db.acknowledge(e, ack(e, "media:12")))
        // The participant's serverId "55" is sent as the integer participantId 55 in place of the
        // local id.
        val sentMark = claimPayload(mark, now)
        assertEquals(55, sentMark.getInt("participantId"))
        assertFalse(sentMark.has("participantLocalId"))
        // From the serverId "media:12", the number 12 becomes mediaId.
        val sentDelete = claimPayload(delete, now)
        assertEquals(12, sentDelete.getInt("mediaId"))
        assertFalse(sentDelete.has("mediaLocalId"))
        // dependsOn orders claims but is not sent in the payload.
        assertFalse(claimPayload(after, now).has("dependsOn"))
    }

    @Test
    fun acknowledgeAndFailSettleOnlyTheLeasedRevision() {
        val t = System.currentTimeMillis()
        val id = queue(base = "s0")
        // This lease is left to expire. Revisions 2 (no base) and 3 (base "b9") are then saved.
        val lost = db.claimNext(owner, upbocw, t)!!
        queue(id = id)
        queue(id = id, base = "b9")
        // At t + lease revision 1 is claimed again under a new lease, so lost now holds a stale
        // lease token.
        val sent = db.claimNext(owner, upbocw, t + lease)!!

        // fail accepts neither SYNCED nor SENDING as the state to settle in.
        assertThrows(IllegalArgumentException::class.java) { db.fail(sent, DeliveryState.SYNCED, "") }
        assertThrows(IllegalArgumentException::class.java) { db.fail(sent, DeliveryState.SENDING, "") }
        val otherAck = "The server returned a different record acknowledgement."
        // An acknowledgement must echo the leased revision and recordId. An empty serverId is
        // refused with its own message.
        rejects(otherAck) { db.acknowledge(sent, ack(sent, "41").put("revision", 2)) }
        rejects(otherAck) { db.acknowledge(sent, ack(sent, "41").put("recordId", UUID.randomUUID().toString())) }
        rejects("The server acknowledgement is incomplete.") { db.acknowledge(sent, ack(sent, "")) }
        // A stale lease makes acknowledge return false rather than throw.
        assertFalse(db.acknowledge(lost, ack(lost, "41")))
        assertTrue(db.acknowledge(sent, ack(sent, "41")))
        // The record is at revision 3, so it keeps its own state; unsent revisions on the old base
        // (or on none) move to the acknowledged server revision.
        assertEquals(listOf("SYNCED", "PENDING", "PENDING"), outbox(id))
        // Revision 2 had no base and takes the acknowledged "s1". Revision 3 keeps "b9", and
        // revision 1 keeps "s0".
        assertEquals(listOf("s0", "s1", "b9"), outbox(id, "base_server_revision"))
        assertEquals(DeliveryState.PENDING to "41", record(id).let { it.state to it.serverId })

        val now = t + lease
        val second = db.claimNext(owner, upbocw, now)!!
        assertEquals(2, second.revision)
        // AUTH_REQUIRED shows on the record and blocks claims until resumeAuthentication returns
        // it to PENDING.
        db.fail(second, DeliveryState.AUTH_REQUIRED, "Sign in again.")
        assertEquals(DeliveryState.AUTH_REQUIRED, record(id).state)
        assertNull(db.claimNext(owner, upbocw, now))
        db.resumeAuthentication(owner, upbocw)
        assertEquals(DeliveryState.PENDING, record(id).state)

        db.fail(db.claimNext(owner, upbocw, now)!!, DeliveryState.PENDING, "Offline", retryAt = now + 60_000)
        assertEquals("${now + 60_000}", outbox(id, "retry_at")[1])
        assertNull(db.claimNext(owner, upbocw, now))
        // retry returns true and clears the wait, so the next claim at the same now succeeds.
        assertTrue(db.retry(owner, id))

        // An uncertain failure keeps the request for reconciliation and blocks edits.
        db.fail(db.claimNext(owner, upbocw, now)!!, DeliveryState.NEEDS_REVIEW, "No reply.")
        assertTrue(db.canReconcile(owner, id))
        assertEquals(DeliveryState.NEEDS_REVIEW, record(id).state)
        rejects("Check the existing server receipt before changing this uncertain operation.") { queue(id = id) }
        val other = queue()
        // Making another record oldest shows that prepareReconciliation returns the named record,
        // not the oldest, and leaves the other PENDING.
        makeOldest(other)
        val held = db.prepareReconciliation(owner, id)!!
        assertEquals(id to 2, held.recordId to held.revision)
        assertEquals(second.request.toString(), held.request.toString())
        assertEquals(listOf("PENDING"), outbox(other))

        // A definite rejection drops the request; with a newer revision the rejected one is
        // superseded, otherwise it is held for review.
        db.fail(held, DeliveryState.NEEDS_REVIEW, "Rejected.", definiteRejection = true)
        assertEquals(listOf("SYNCED", "SUPERSEDED", "PENDING"), outbox(id))
        assertNull(outbox(id, "request_json")[1])
        val third = db.claimNext(owner, upbocw, now, onlyRecordId = id)!!
        db.fail(third, DeliveryState.NEEDS_REVIEW, "Rejected.", definiteRejection = true)
        // Revision 3 has no newer revision, so it stays as NEEDS_REVIEW, and with its request
        // dropped canReconcile is false.
        assertEquals(listOf("SYNCED", "SUPERSEDED", "NEEDS_REVIEW"), outbox(id))
        assertFalse(db.canReconcile(owner, id))
        assertEquals(DeliveryState.NEEDS_REVIEW to "Rejected.", record(id).let { it.state to it.message })
    }

    /**
     * classId 3 meets the requirement for a batch or class that saveForSync checks.
     */
    private fun classPayload() = JSONObject().put("classId", 3)

    private fun upload(id: String) = JSONObject().put("uploadId", id).put("kind", "photo")

    // An attachment that was never given an upload id.
    private fun unprepared() = JSONArray().put(JSONObject().put("name", "a.jpg"))

    // Saves a live record; the pause keeps created_at distinct so claim order is defined.
    private fun queue(
        kind: RecordKind = RecordKind.ATTENDANCE, payload: JSONObject = classPayload(), id: String? = null,
        base: String = "", dependsOn: List<String> = emptyList()
    ): String = db.saveForSync(owner, upbocw, kind, payload, id, base, dependsOn).also { Thread.sleep(2) }

    /**
     * Also asserts which record was claimed, so callers must run in the expected claim order.
     */
    private fun claimPayload(id: String, now: Long): JSONObject =
        db.claimNext(owner, upbocw, now)!!.also { assertEquals(id, it.recordId) }.request.getJSONObject("payload")

    /**
     * created_at 1 is older than any real save time. It applies to every revision of the record.
     */
    private fun makeOldest(id: String) =
        db.writableDatabase.execSQL("UPDATE outbox SET created_at=1 WHERE record_id=?", arrayOf(id))

    /**
     * single throws if the record is missing or appears twice.
     */
    private fun record(id: String) = db.records(owner, upbocw).single { it.id == id }

    /**
     * Values are read as strings, so numeric columns compare as text and SQL NULL comes back as
     * null.
     */
    private fun outbox(id: String, column: String = "state"): List<String?> =
        db.readableDatabase.rawQuery("SELECT $column FROM outbox WHERE record_id=? ORDER BY revision", arrayOf(id)).use {
            buildList { while (it.moveToNext()) add(it.getString(0)) }
        }

    /**
     * Echoes the claim's recordId and revision so it matches unless a test overrides them.
     * serverRevision is always "s1", which the base assertions rely on.
     */
    private fun ack(change: PendingChange, serverId: String) = JSONObject()
        .put("recordId", change.recordId).put("revision", change.revision)
        .put("serverId", serverId).put("serverRevision", "s1").put("appliedAt", "2025-01-01T00:00:00Z")

    /**
     * Requires an IllegalArgumentException with exactly this message; any other exception type
     * fails the test.
     */
    private fun rejects(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { block() }.message)
}
