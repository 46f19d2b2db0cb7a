/*
 * Calls the app's rule functions directly with hand-built JSON rows and records instead of driving
 * screens. allows pins class 5 of batch 9 in programme UPBOCW at the current time and wraps the
 * selected class, the class detail and the catalog in Compose state holders; local makes records
 * for that same class, so each check changes one input at a time. The start and snapshot tests
 * also use PortalRule's running portal and the boot count it sets.
 */
package org.obvivio.field

import android.app.Activity
import android.net.ConnectivityManager
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// The rules that browsing and every class action rest on: class stages, what a class allows, and
// the snapshot that stands in for the portal when it can't be reached.
@RunWith(AndroidJUnit4::class)
class WorkspaceRulesTest {
    @get:Rule
    val app = PortalRule()

    /**
     * Keys are put in order, so a repeated key keeps its last value.
     */
    private fun row(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    /**
     * Each record gets a random id and otherwise fixed fields: owner "upbocw:7", time 1, protocol
     * 1 and no acknowledgement, with a payload naming class 5 of batch 9 unless one is given.
     */
    private fun local(kind: RecordKind, state: DeliveryState = DeliveryState.PENDING, payload: JSONObject = row("classId" to 5, "batchId" to 9)) =
        FieldRecord(java.util.UUID.randomUUID().toString(), "upbocw:7", Programme.UPBOCW, kind, 1, payload.toString(), state, 1L, "", "", "", 1, 0L)

    /**
     * By default every RecordKind name is an allowed action, so the portal's list blocks nothing
     * unless a test narrows it; the list is put into the given detail object itself.
     */
    private fun allows(
        kind: RecordKind, selected: JSONObject, records: List<FieldRecord> = emptyList(),
        actions: List<String> = RecordKind.entries.map { it.name }, detail: JSONObject = JSONObject(), catalog: JSONObject = JSONObject(),
    ) = allowed(
        records, 5, Programme.UPBOCW, null, Instant.now(), mutableStateOf(selected), mutableLongStateOf(0L),
        mutableStateOf(detail.put("allowedActions", JSONArray(actions))), mutableStateOf(catalog), 9, kind,
    )

    @Test
    fun classStagesAndTheirFilterGroups() {
        // A Complete status with an end time reads as Completed, and a Cancelled class keeps its
        // own group even with a start time.
        assertEquals("Completed", bocwClassStage(row("status" to "Complete", "endTime" to "12:00")))
        assertEquals("Cancelled", bocwClassGroup(row("status" to "Cancelled", "startTime" to "09:00")))
        assertEquals("Scheduled", bocwClassStage(row("status" to "Scheduled")))
        // pendingStart lifts a Scheduled row to Running and pendingEnd a Running one to Ended,
        // with nothing changed in the row.
        assertEquals("Running", bocwClassStage(row("status" to "Scheduled"), pendingStart = true))
        assertEquals("Ended", bocwClassStage(row("status" to "Running", "startTime" to "09:00"), pendingEnd = true))
        // Ended classes are filtered with the running ones.
        assertEquals("Running", bocwClassGroup(row("status" to "Running", "startTime" to "09:00", "endTime" to "12:00")))
    }

    @Test
    fun activitiesNeedAStartedClassThatHasNotEnded() {
        val running = row("classId" to 5, "batchId" to 9, "status" to "Running", "startTime" to "09:00")
        assertTrue(allows(RecordKind.TOPICS, running))
        assertFalse(allows(RecordKind.TOPICS, row("classId" to 5, "status" to "Scheduled")))
        // Copying through toString leaves running unchanged for later checks; an end time closes
        // the class to activities.
        assertFalse(allows(RecordKind.TOPICS, JSONObject(running.toString()).put("endTime", "12:00")))
        assertFalse(allows(RecordKind.TOPICS, running, records = listOf(local(RecordKind.CLASS_END))))
        // A start saved on this device opens activities only where the class allows capture after start.
        val scheduled = row("classId" to 5, "status" to "Scheduled", "canStart" to true)
        assertFalse(allows(RecordKind.TOPICS, scheduled, records = listOf(local(RecordKind.CLASS_START))))
        assertTrue(allows(RecordKind.TOPICS, JSONObject(scheduled.toString()).put("canCaptureAfterStart", true), records = listOf(local(RecordKind.CLASS_START))))
        // Completing the class waits for its end.
        assertFalse(allows(RecordKind.COMPLETE_CLASS, running))
        assertTrue(allows(RecordKind.COMPLETE_CLASS, JSONObject(running.toString()).put("endTime", "12:00")))
    }

    @Test
    fun locksServerActionsAndPendingClosuresRefuseCapture() {
        val running = row("classId" to 5, "batchId" to 9, "status" to "Running", "startTime" to "09:00")
        // Each of these blocks topics in an otherwise running class: a paidLocked flag, a
        // completed batch in the detail, an action list without TOPICS, a catalog whose
        // supportedKinds lack it, and a queued batch completion.
        assertFalse(allows(RecordKind.TOPICS, JSONObject(running.toString()).put("paidLocked", true)))
        assertFalse(allows(RecordKind.TOPICS, running, detail = row("batch" to row("status" to "Completed"))))
        assertFalse(allows(RecordKind.TOPICS, running, actions = listOf("FEEDBACK")))
        assertFalse(allows(RecordKind.TOPICS, running, catalog = row("supportedKinds" to JSONArray().put("FEEDBACK"))))
        assertFalse(allows(RecordKind.TOPICS, running, records = listOf(local(RecordKind.COMPLETE_BATCH))))
        // A closure the portal already applied before the download no longer blocks.
        assertTrue(allows(RecordKind.TOPICS, running, records = listOf(local(RecordKind.COMPLETE_CLASS, DeliveryState.NEEDS_REVIEW))))
        // A completed class still lets its batch be completed, and nothing else.
        val completed = JSONObject(running.toString()).put("status", "Completed")
        assertTrue(allows(RecordKind.COMPLETE_BATCH, completed))
        assertFalse(allows(RecordKind.SET_CLASS_DATE, completed))
    }

    @Test
    fun startAndEndFollowTheClassWindowAndWhatIsQueued() {
        val scheduled = row("classId" to 5, "batchId" to 9, "status" to "Scheduled", "canStart" to true)
        assertTrue(allows(RecordKind.CLASS_START, scheduled))
        assertFalse(allows(RecordKind.CLASS_START, row("classId" to 5, "status" to "Scheduled")))
        // A class date saved here opens the start where the portal offers the date change.
        val dated = local(RecordKind.SET_CLASS_DATE, payload = row("classId" to 5, "batchId" to 9, "date" to "2026-12-16"))
        // The start is allowed here without canStart, as long as the portal's actions include
        // SET_CLASS_DATE and a date is queued for class 5.
        assertTrue(allows(RecordKind.CLASS_START, row("classId" to 5, "status" to "Scheduled"), listOf(dated), actions = listOf("SET_CLASS_DATE")))
        // A queued start is not repeated; an end still needs the portal's canEnd.
        assertFalse(allows(RecordKind.CLASS_START, scheduled, listOf(local(RecordKind.CLASS_START))))
        assertFalse(allows(RecordKind.CLASS_END, scheduled, listOf(local(RecordKind.CLASS_START))))
        val running = row("classId" to 5, "batchId" to 9, "status" to "Running", "startTime" to "09:00", "canEnd" to true)
        assertTrue(allows(RecordKind.CLASS_END, running))
        // Even with canEnd set, the end is refused when the portal's action list leaves CLASS_END
        // out, or when an end is already queued.
        assertFalse(allows(RecordKind.CLASS_END, running, actions = listOf("TOPICS")))
        assertFalse(allows(RecordKind.CLASS_END, running, listOf(local(RecordKind.CLASS_END))))
    }

    @Test
    fun aStartNeedsTheAnchoredClockAndAnUnexpiredLease() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val db = FieldDatabase(activity, autoSchedule = false)
        val sessions = FieldSessionStore(activity)
        val selected = row("classId" to 5, "batchId" to 9, "status" to "Scheduled", "canStart" to true)
        // Runs persist for a class start and gives the failure's message, or null when the record
        // was saved.
        suspend fun start(detail: JSONObject) = runCatching {
            persist(5, sessions, Programme.UPBOCW, 9, null, {}, activity, mutableStateOf(false), emptyList(), Instant.now(), mutableStateOf(selected),
                mutableLongStateOf(0L), mutableStateOf(detail), mutableStateOf(JSONObject()), db, "upbocw:7", mutableStateOf(""), mutableStateOf(null),
                RecordKind.CLASS_START, JSONObject())
        }.exceptionOrNull()?.message
        val lease = row("offlineLease" to "L1", "leaseExpiresAt" to Instant.now().plusSeconds(3600).toString())
        val refresh = "Refresh this class online to renew offline capture authorization."
        // A valid lease is not enough while no server clock is anchored for the programme.
        assertEquals(refresh, start(lease))
        // Anchors the server clock at now under the boot count PortalRule set, so the later starts
        // have an anchored time.
        sessions.saveServerClock(Programme.UPBOCW, Instant.now().toString())
        assertEquals(refresh, start(row()))
        assertEquals("The offline class authorization expired. Refresh online.",
            start(row("offlineLease" to "L1", "leaseExpiresAt" to Instant.now().minusSeconds(60).toString())))
        // Anchored clock and a lease valid for another hour: the start is saved, and its payload
        // carries the lease id.
        assertEquals(null, start(lease))
        assertEquals("L1", JSONObject(db.records("upbocw:7", Programme.UPBOCW).single().payload).getString("offlineLease"))
    }

    @Test
    fun distancesAreMeasuredOnlyFromAValidReference() {
        // The reference "0, 0" and this fix are one degree of arc apart, 111,195 m on a sphere of
        // radius 6,371 km; the check allows one metre either way.
        val fix = CaptureFix(1.0, 0.0, 5f, Instant.now().toString())
        assertEquals(111_195.0, bocwDistanceMeters("0, 0", fix)!!, 1.0)
        // Each of these returns null: empty, one number, three numbers, a word, and a first value
        // past 90. The string doubles as the assertion message.
        listOf("", "26.8467", "26.8,80.9,1", "north,80.9", "91,80").forEach { assertNull(it, bocwDistanceMeters(it, fix)) }
    }

    @Test
    fun theSnapshotStandsInWhenThePortalCannotBeReached() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val db = FieldDatabase(activity, autoSchedule = false)
        val api = FieldApiClient(activity)
        api.login(Programme.UPBOCW, "trainer", "field-pass")
        val owner = "upbocw:7"
        val cachedAt = mutableLongStateOf(0L)
        val read = suspend { readWorkspace(activity, owner, db, cachedAt, api, Programme.UPBOCW, "bootstrap", JSONObject(), "native-bootstrap") }
        // Online, the bootstrap read returns the seed's three batches and stores them under
        // native-bootstrap with their download time.
        assertEquals(3, read().getJSONArray("batches").length())
        val downloadedAt = db.snapshot(owner, "native-bootstrap")!!.second
        // Offline: the stored copy and its download time.
        @Suppress("DEPRECATION")
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Reset so the next check proves that the offline read set it.
        cachedAt.longValue = 0L
        assertEquals(3, read().getJSONArray("batches").length())
        // cachedAt takes the stored copy's download time.
        assertEquals(downloadedAt, cachedAt.longValue)
        // Without a stored copy, offline reading says what to do.
        val missing = runCatching { readWorkspace(activity, owner, db, cachedAt, api, Programme.UPBOCW, "reports", JSONObject(), "native-reports") }
        assertEquals("Download this training while connected before using it offline.", missing.exceptionOrNull()?.message)
    }
}
