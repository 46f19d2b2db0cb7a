/*
 * Runs SyncEngine.send and reconcile end to end against the portal from PortalRule, then checks
 * both the local records and the portal's held state. Each test signs in as "trainer" on first use
 * to get the owner and queues records with saveForSync. It then changes how the portal behaves,
 * through revoked tokens, a dropped reply, a busy period or a closed portal, before sending.
 */
package org.obvivio.field.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.PortalRule

// The outbox against the stand-in portal, through the real engine, client, store and database.
@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule
    val app = PortalRule()

    /**
     * Lazy so the database and login are first built inside a test, after the rule has set up.
     * Plain initialisers would run when JUnit constructs the class, before any rule runs.
     */
    private val db by lazy { FieldDatabase(app.context, autoSchedule = false) }
    private val owner by lazy { FieldApiClient(app.context).login(Programme.UPBOCW, "trainer", "field-pass").owner }

    private fun record(id: String) = db.records(owner, Programme.UPBOCW).single { it.id == id }
    /**
     * Each call builds a new SyncEngine and blocks until its run returns.
     */
    private fun send() = runBlocking { SyncEngine(app.context, db).send(owner, Programme.UPBOCW) }
    private fun batchCode(code: String) = db.saveForSync(owner, Programme.UPBOCW, RecordKind.SET_EXTERNAL_BATCH_CODE,
        JSONObject().put("batchId", 101).put("externalBatchCode", code))
    private fun portalBatch() = app.portalRow("batches", "batchId", 101)

    @Test
    fun aRecordWithAnAttachmentIsUploadedSentAndAcknowledgedOnce() {
        val photo = FieldAttachmentStore(app.context).save("photo-bytes".byteInputStream(), "Photo", "image/jpeg", "class.jpg")
        val id = db.saveForSync(owner, Programme.UPBOCW, RecordKind.EVIDENCE, JSONObject()
            .put("batchId", 101).put("classId", 1003).put("evidenceType", "Photo").put("notes", "Group")
            .put("attachments", JSONArray().put(photo)))
        send()
        val synced = record(id)
        assertEquals(DeliveryState.SYNCED, synced.state)
        assertTrue(synced.serverId.startsWith("media:"))
        val uploads = app.portal.state().getJSONArray("uploads")
        // The stored upload must be exactly the 11 bytes of "photo-bytes".
        assertTrue((0 until uploads.length()).any { uploads.getJSONObject(it).getInt("size") == "photo-bytes".length })
        // The same request again is answered from the receipt, not applied a second time.
        val request = JSONObject(synced.payload)
        val before = classEvidence(1003)
        val resent = FieldApiClient(app.context).request(Programme.UPBOCW, "sync", JSONObject()
            .put("recordId", id).put("revision", 1).put("requestId", SyncPolicy.requestId(id, 1))
            .put("kind", "EVIDENCE").put("payload", request).put("capturedAt", request.getString("capturedAt")).put("baseServerRevision", ""))
        assertEquals(synced.serverId, resent.getString("serverId"))
        assertEquals(before, classEvidence(1003))
    }

    private fun classEvidence(classId: Int): Int = app.portalClass(classId).getJSONArray("evidence").length()

    @Test
    fun aRefusedTokenPausesTheSessionAndHoldsTheRecordForSignIn() {
        val id = batchCode("LKO-7")
        app.portal.revokeTokens()
        send()
        assertEquals(DeliveryState.AUTH_REQUIRED, record(id).state)
        assertTrue(FieldSessionStore(app.context).current(Programme.UPBOCW)!!.paused)
        // Signing in again queues it, and it goes through.
        FieldApiClient(app.context).login(Programme.UPBOCW, "trainer", "field-pass")
        send()
        assertEquals(DeliveryState.SYNCED, record(id).state)
        assertEquals("LKO-7", portalBatch().getString("externalBatchCode"))
    }

    @Test
    fun aSendWithNoReplyIsReconciledFromThePortalsReceipt() {
        val id = batchCode("LKO-9")
        val revision = portalBatch().getString("externalBatchCodeRevision")
        // The portal applies this sync but drops its reply, so the app cannot tell whether the
        // sync landed.
        app.portal.dropNextSyncReply = true
        send()
        assertEquals(DeliveryState.NEEDS_REVIEW, record(id).state)
        assertTrue(db.canReconcile(owner, id))
        val message = runBlocking { SyncEngine(app.context, db).reconcile(owner, id) }
        assertTrue(message, message.contains("confirmed"))
        assertEquals(DeliveryState.SYNCED, record(id).state)
        // Applied once: the code's revision moved by one step only.
        assertEquals(revision.toInt() + 1, portalBatch().getString("externalBatchCodeRevision").toInt())
    }

    @Test
    fun aBusyPortalsRetryAfterDelaysTheNextTry() {
        val id = batchCode("LKO-5")
        app.portal.busyForSeconds = 120
        val before = System.currentTimeMillis()
        send()
        assertEquals(DeliveryState.PENDING, record(id).state)
        val retryAt = db.readableDatabase.rawQuery("SELECT retry_at FROM outbox WHERE record_id=?", arrayOf(id)).use { it.moveToFirst(); it.getLong(0) }
        // The busy period's 120 seconds is stored as a retry time at least 120_000 ms after the
        // send began.
        assertTrue(retryAt >= before + 120_000)
        // Not tried before then, and sent once the wait is cleared.
        send()
        assertEquals(DeliveryState.PENDING, record(id).state)
        db.retry(owner, id)
        send()
        assertEquals(DeliveryState.SYNCED, record(id).state)
    }

    @Test
    fun aBusyPortalEndsTheRunAndTheRestAreSentAfterTheWait() {
        val first = batchCode("LKO-4")
        val second = db.saveForSync(owner, Programme.UPBOCW, RecordKind.SET_EXTERNAL_BATCH_CODE,
            JSONObject().put("batchId", 102).put("externalBatchCode", "KNP-4"))
        app.portal.busyForSeconds = 1
        send()
        assertEquals(DeliveryState.PENDING, record(first).state)
        assertEquals(DeliveryState.PENDING, record(second).state)
        // No receipts means the portal applied neither change while busy.
        assertEquals(0, app.portal.state().getJSONArray("receipts").length())
        // 1_100 ms is just past the 1 second busy period.
        Thread.sleep(1_100)
        send()
        assertEquals(listOf(DeliveryState.SYNCED, DeliveryState.SYNCED), listOf(record(first).state, record(second).state))
        assertEquals("KNP-4", app.portalRow("batches", "batchId", 102).getString("externalBatchCode"))
    }

    @Test
    fun aPortalThatCannotBeReachedLeavesTheRecordQueuedForLater() {
        val id = batchCode("LKO-3")
        app.portal.close()
        send()
        assertEquals(DeliveryState.PENDING, record(id).state)
        // hasDeferredWork reports the queued record as work still to be sent.
        assertTrue(db.hasDeferredWork(owner, Programme.UPBOCW))
    }
}
