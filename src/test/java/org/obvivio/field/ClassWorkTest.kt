/*
 * Edits the participants, attendance, topics and feedback of batch A's classes and follows each
 * one from the local queue to the portal. Most tests work on the third class, 1003 on the portal.
 * The last test opens the ended second class to check that its editing buttons are disabled. For
 * imports, importAndRefresh ties the steps together: sync must send the queued record before
 * Refresh class can download the portal's result.
 */
package org.obvivio.field

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.RecordKind
import org.robolectric.annotation.Config

// Participants, attendance, topics and feedback of batch A's running class (its third), from the
// app's start against the stand-in portal.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class ClassWorkTest {
    @get:Rule(order = 0)
    val app = PortalRule()

    @get:Rule(order = 1)
    val compose = appRule()

    private val batchA = "Construction Safety – Batch A"

    /**
     * Reads every element of a JSON array as an int, in array order, so id lists can be compared
     * with assertEquals.
     */
    private fun ids(array: JSONArray) = (0 until array.length()).map(array::getInt)

    // Confirms the import dialog, then syncs and downloads the class again.
    private fun importAndRefresh(label: String, kind: RecordKind) {
        compose.press(label)
        compose.press("Confirm and save")
        compose.waitForSaved(app, kind)
        app.sync()
        compose.press("Refresh class")
        compose.waitForIdle()
    }

    @Test
    fun importedParticipantsJoinEveryOpenClassOfTheBatch() {
        compose.openTool(batchA, 2, "Participants")
        compose.waitFor("Participants · 3")
        // The import raises the roster from three to five.
        importAndRefresh("Import participants", RecordKind.PARTICIPANT_IMPORT)
        compose.waitFor("Participants · 5")
        compose.onNodeWithText("Pooja Verma").assertExists()
        // Classes 1002 and 1003, which are not yet completed, get the two new people, while the
        // completed class 1001 keeps its three.
        listOf(1002, 1003).forEach { assertEquals(5, app.portalClass(it).getJSONArray("roster").length()) }
        assertEquals(3, app.portalClass(1001).getJSONArray("roster").length())
    }

    @Test
    fun importedAttendanceShowsEachParticipantsMark() {
        compose.openTool(batchA, 2, "Attendance")
        compose.waitFor("Attendance")
        importAndRefresh("Import attendance", RecordKind.ATTENDANCE_IMPORT)
        compose.waitFor("Absent")
        val marks = app.portalClass(1003).getJSONArray("attendance")
        // The marks come back in the portal's order: two Present, then one Absent.
        assertEquals(listOf("Present", "Present", "Absent"), (0 until marks.length()).map { marks.getJSONObject(it).getString("attendanceStatus") })
    }

    @Test
    fun chosenTopicsAndDetailsReachThePortal() {
        compose.openTool(batchA, 2, "Topics")
        compose.waitFor("First aid")
        // Ticking the third topic shows its details after it; the first of them is ticked too.
        compose.onAllNodes(isToggleable())[2].performClick()
        compose.onAllNodes(isToggleable())[3].performClick()
        compose.press("Save Topics")
        compose.waitForSaved(app, RecordKind.TOPICS)
        app.sync()
        // The third topic has id 3 and its first detail id 31; nothing else was ticked, so each
        // list holds one id.
        assertEquals(listOf(3), ids(app.portalClass(1003).getJSONArray("topicIds")))
        assertEquals(listOf(31), ids(app.portalClass(1003).getJSONArray("detailIds")))
    }

    @Test
    fun feedbackIsSavedPerParticipantAndASecondSaveReplacesTheFirst() {
        compose.openTool(batchA, 2, "Feedback")
        compose.waitFor("Feedback submitted: 0 / 3")
        // The five rating buttons of each question, in order, for the first participant first.
        val rating = SemanticsMatcher("a rating button") { node ->
            node.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().all { it.isEmpty() } &&
                node.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }
        // With five buttons per question, indexes 4, 9 and 14 are the fifth button of questions 1,
        // 2 and 3; each gives a rating of 5, saved as {"1":5,"2":5,"3":5}.
        listOf(4, 9, 14).forEach { compose.onAllNodes(rating)[it].performClick() }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Clear and practical.")
        compose.onAllNodes(hasText("Save feedback") and hasClickAction())[0].performClick()
        compose.waitForSaved(app, RecordKind.FEEDBACK)
        compose.waitFor("Feedback submitted: 1 / 3")
        // The first participant on the form is 501 on the portal.
        val first = JSONObject(app.saved(RecordKind.FEEDBACK).single().payload)
        assertEquals(501, first.getInt("participantId"))
        assertEquals("{\"1\":5,\"2\":5,\"3\":5}", first.getJSONObject("ratings").toString())
        // The first question rated again, from the stored answer.
        compose.onAllNodes(rating)[0].performClick()
        compose.onAllNodes(hasText("Save feedback") and hasClickAction())[0].performClick()
        // Two records are queued, yet the count stays at 1 / 3, because the second save is for the
        // same participant.
        compose.waitUntil(15_000) { compose.waitForIdle(); app.saved(RecordKind.FEEDBACK).size == 2 }
        compose.onNodeWithText("Feedback submitted: 1 / 3").assertExists()
        app.sync()
        // After sync the portal holds one entry: the first rating is now 1, from index 0, while
        // ratings 2 and 3 and the notes carry over from the first save.
        val held = app.portalClass(1003).getJSONArray("feedback")
        assertEquals(1, held.length())
        assertEquals("{\"1\":1,\"2\":5,\"3\":5}", held.getJSONObject(0).getJSONObject("ratings").toString())
        assertEquals("Clear and practical.", held.getJSONObject(0).getString("notes"))
        // Shown again on return.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("class-tool-Feedback").performClick()
        compose.waitFor("Clear and practical.")
    }

    @Test
    fun aClassThatHasEndedTakesNoMoreEdits() {
        // Class 1002 has ended, so Import participants and Save Topics are disabled.
        compose.openTool(batchA, 1, "Participants")
        compose.waitFor("Participants · 3")
        compose.button("Import participants").assertIsNotEnabled()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("class-tool-Topics").performClick()
        compose.button("Save Topics").assertIsNotEnabled()
    }
}
