/*
 * Tests data-layer pieces one at a time with the application context and no portal: the vault's
 * name binding, the session store's token guard and anchored clock, Retry-After parsing, the
 * snapshot refresh, queue dependencies and the roster merge. The json and record helpers build
 * payloads and FieldRecords owned by "upbocw:7", so the queue functions see one account's records.
 */
package org.obvivio.field.data

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.IOException
import java.security.GeneralSecurityException
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
class DataSupportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val upbocw = Programme.UPBOCW

    @Test
    fun vaultOpensAValueOnlyUnderTheNameItWasSealedFor() {
        // Each call makes a new LocalVault, so the key does not live in one instance; the name is
        // bound to the sealed value, and a different name fails to open it.
        val sealed = LocalVault(context).encrypt("""{"token":"t1"}""", "session/UPBOCW")
        assertEquals("""{"token":"t1"}""", LocalVault(context).decrypt(sealed, "session/UPBOCW"))
        assertThrows(GeneralSecurityException::class.java) { LocalVault(context).decrypt(sealed, "session/SM") }
    }

    @Test
    fun sessionChangesOnlyUnderItsOwnToken() {
        // save() schedules the sync worker, and nothing initialises WorkManager under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val store = FieldSessionStore(context)
        // The owner joins the programme and the userId: UPBOCW with user 7 gives upbocw:7.
        val saved = store.save(upbocw, JSONObject().put("userId", 7).put("token", "t1")
            .put("username", "asha").put("expiresAt", "2030-01-01T00:00:00Z"))
        assertEquals("upbocw:7", saved.owner)
        assertEquals(saved, store.current(upbocw))

        // pause and clear act only when the token given matches the stored one, so a stale token
        // leaves the session as it is.
        store.pause(upbocw, "stale")
        assertFalse(store.current(upbocw)!!.paused)
        store.pause(upbocw, "t1")
        assertTrue(store.current(upbocw)!!.paused)
        store.clear(upbocw, "stale")
        assertNotNull(store.current(upbocw))
        store.clear(upbocw, "t1")
        assertNull(store.current(upbocw))
    }

    @Test
    fun anchoredNowAdvancesWithElapsedTimeWithinOneBoot() {
        val store = FieldSessionStore(context)
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 3)
        assertNull(store.anchoredNow(upbocw))
        store.saveServerClock(upbocw, "2025-03-01T10:00:00Z")
        // 10:00:00 plus 90 s of elapsed time gives 10:01:30.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        assertEquals(Instant.parse("2025-03-01T10:01:30Z"), store.anchoredNow(upbocw))
        // A new boot count means the anchor belongs to another boot, and anchoredNow gives null
        // again.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 4)
        assertNull(store.anchoredNow(upbocw))
    }

    @Test
    fun retryAfterReadsSecondsOrAnHttpDateWithinOneDay() {
        // Results are milliseconds measured from 07:28:00 on that day.
        val now = Instant.parse("2015-10-21T07:28:00Z").toEpochMilli()
        fun parse(value: String?) = FieldApiClient.parseRetryAfter(value, now)
        assertEquals(120_000L, parse("120"))
        // Negative seconds give 0, and 999999 s is cut to one day, 86,400,000 ms.
        assertEquals(0L, parse("-5"))
        assertEquals(86_400_000L, parse("999999"))
        // 07:29:30 is 90 s after now; a date already past, text in neither form, and null all give
        // 0.
        assertEquals(90_000L, parse("Wed, 21 Oct 2015 07:29:30 GMT"))
        assertEquals(0L, parse("Wed, 21 Oct 2015 07:27:00 GMT"))
        assertEquals(0L, parse("soon"))
        assertEquals(0L, parse(null))
    }

    @Test
    fun refreshRefetchesOnlyClassesCachedBeforeTheirAcknowledgement() {
        // Classes 3 and 4 belong to batch 5 and class 6 to batch 8; the bootstrap and the
        // snapshots of classes 1, 2, 3 and 6 were all cached at time 100.
        val classes = JSONArray()
            .put(json("classId" to 3, "batchId" to 5))
            .put(json("classId" to 4, "batchId" to 5))
            .put(json("classId" to 6, "batchId" to 8))
        val snapshots = mutableMapOf("native-bootstrap" to (json("classes" to classes).toString() to 100L))
        listOf(1, 2, 3, 6).forEach { snapshots["native-class-$it"] = "{}" to 100L }
        val fetched = mutableListOf<String>()
        // Fetches are logged as action, classId and batchId, with 0 where a key is missing; each
        // saved result is stamped at time 1,000, and class 9 fails with IOException.
        fun refresh(records: List<FieldRecord>) = BocwSnapshotRefresh.refresh(
            records, { snapshots[it] }, { name, json -> snapshots[name] = json to 1_000L }
        ) { action, input ->
            fetched += "$action ${input.optInt("classId")}/${input.optInt("batchId")}"
            if (input.optInt("classId") == 9) throw IOException("offline")
            JSONObject()
        }

        assertFalse(refresh(listOf(
            record(RecordKind.ATTENDANCE, json("classId" to 1), DeliveryState.SYNCED, acknowledgedAt = 50),
            record(RecordKind.ATTENDANCE, json("classId" to 2, "batchId" to 4), DeliveryState.SYNCED, acknowledgedAt = 200),
            record(RecordKind.ATTENDANCE, json("classId" to 7), DeliveryState.PENDING, acknowledgedAt = 500),
            // Class 4 of the batch has no cached snapshot and class 6 is in another batch.
            record(RecordKind.PARTICIPANT_IMPORT, json("batchId" to 5), DeliveryState.SYNCED, acknowledgedAt = 300),
        )))
        // Class 1 was cached at 100, after its acknowledgement at 50, so it stays; class 2 was
        // acknowledged at 200, after its cache, so it is fetched; class 7 is still pending. The
        // batch import at 300 refetches class 3 of batch 5, then the bootstrap is fetched last.
        assertEquals(listOf("class_details 2/4", "class_details 3/5", "bootstrap 0/0"), fetched)

        fetched.clear()
        // Class 9 has no snapshot, so its synced record is fetched; that fetch fails and refresh
        // returns true, where the first run, with no failure, returned false. The bootstrap,
        // stamped 1,000 by the first run, is not fetched.
        assertTrue(refresh(listOf(
            record(RecordKind.ATTENDANCE, json("classId" to 9, "batchId" to 2), DeliveryState.SYNCED, acknowledgedAt = 400),
        )))
        assertEquals(listOf("class_details 9/2"), fetched)
    }

    @Test
    fun dependenciesAreOtherQueuedRecordsOfTheClassOrBatch() {
        val self = record(RecordKind.ATTENDANCE, json("classId" to 3, "batchId" to 5))
        val sameClass = record(RecordKind.CLASS_START, json("classId" to 3, "batchId" to 5), DeliveryState.SENDING)
        val batchWide = record(RecordKind.PARTICIPANT_IMPORT, json("batchId" to 5))
        val otherClass = record(RecordKind.ATTENDANCE, json("classId" to 4, "batchId" to 5))
        val synced = record(RecordKind.FEEDBACK, json("classId" to 3, "batchId" to 5), DeliveryState.SYNCED)
        // Held from before the sync protocol: it is not sent, so nothing can wait for it.
        val legacy = record(RecordKind.FEEDBACK, json("classId" to 3, "batchId" to 5), DeliveryState.WAITING_SERVICE, protocol = 0)
        val all = listOf(self, sameClass, batchWide, otherClass, synced, legacy)

        // For the attendance record, other queued records of class 3 and batch-wide records of
        // batch 5 count, the SENDING start among them; class 4, the synced feedback, the
        // protocol-0 record and the record itself do not.
        assertEquals(
            listOf(sameClass.id, batchWide.id),
            NativeQueue.dependencies(all, self.kind, JSONObject(self.payload), self.id)
        )
        // A batch completion with no id of its own waits on every queued record of batch 5, in
        // list order, whatever its class.
        assertEquals(
            listOf(self.id, sameClass.id, batchWide.id, otherClass.id),
            NativeQueue.dependencies(all, RecordKind.COMPLETE_BATCH, json("batchId" to 5), null)
        )
    }

    @Test
    fun rosterLaysLocalParticipantChangesOverTheServerRows() {
        val photo = JSONArray().put(json("uploadId" to "u1"))
        val added = record(RecordKind.PARTICIPANT, json("name" to "Ravi", "attachments" to photo, "dependsOn" to JSONArray()), updatedAt = 2_000)
        val local = listOf(
            // Listed first but saved last: it applies to the participant added before it.
            record(RecordKind.ATTENDANCE, json("participantLocalId" to added.id, "attendance" to "Present"), updatedAt = 3_000),
            added,
            record(RecordKind.PARTICIPANT, json("participantId" to 2, "name" to "Bina K"), DeliveryState.SYNCED, 2_500, 2_500),
            record(RecordKind.PARTICIPANT_DELETE, json("participantId" to 1), updatedAt = 2_600),
            // A draft held for review is not shown.
            record(RecordKind.PARTICIPANT_DELETE, json("participantId" to 2), DeliveryState.NEEDS_REVIEW, 2_700),
        )
        // Server rows may key a participant as id or participantId; the pending delete removes
        // Asha, and the delete held for review leaves Bina.
        val rows = NativeQueue.roster(
            listOf(json("id" to 1, "name" to "Asha"), json("participantId" to 2, "name" to "Bina")),
            listOf(json("participantId" to 2, "attendanceStatus" to "Absent")),
            local, 1_000
        )

        // Bina's row takes the synced edit's name and state and the server's attendance; Ravi's
        // row takes the later attendance record, keyed by his local id, and his record's updatedAt
        // as its entry order.
        assertEquals(2, rows.size)
        val (server, mine) = rows
        assertEquals(listOf("2", "Bina K", "Absent", "Synced"),
            listOf("participantId", "name", "attendanceStatus", "deliveryState").map(server::optString))
        assertEquals(listOf(added.id, "Ravi", "Present", "Waiting to send", "2000"),
            listOf("localId", "name", "attendanceStatus", "deliveryState", "localEntryOrder").map(mine::optString))
        // Upload and dependency fields of the local payload are left out of the row.
        assertFalse(mine.has("attachments") || mine.has("dependsOn"))
    }

    private fun json(vararg values: Pair<String, Any>) = JSONObject(values.toMap())

    private fun record(
        kind: RecordKind, payload: JSONObject, state: DeliveryState = DeliveryState.PENDING,
        updatedAt: Long = 0, acknowledgedAt: Long = 0, protocol: Int = 1
    ) = FieldRecord(
        UUID.randomUUID().toString(), "upbocw:7", Programme.UPBOCW, kind, 1, payload.toString(),
        state, updatedAt, "", "", "", protocol, acknowledgedAt
    )
}
