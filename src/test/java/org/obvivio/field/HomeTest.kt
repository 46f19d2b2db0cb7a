/*
 * Moves around Home and the app's saved work. It covers back navigation from each workspace,
 * Reports without a batch, sign-out, a sync run that updates an open class, and records the portal
 * did not confirm or refused. Records flagged on Home are reopened through openReview, which walks
 * from Home to the record, its batch and its class. From there the record is resent or resaved,
 * and the next sync must leave it SYNCED.
 */
package org.obvivio.field

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.robolectric.annotation.Config

// Home from the app's start against the stand-in portal: the way back from each workspace, Reports
// on its own, sign-out, records read again after each sync run, and the saved work that needs review.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class HomeTest {
    @get:Rule(order = 0)
    val app = PortalRule()

    @get:Rule(order = 1)
    val compose = appRule()

    /**
     * System back, followed by waitForIdle so the next screen has composed before it is checked.
     */
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * "Sign out" is what marks Home here, so waiting for it confirms the return.
     */
    private fun goHome() {
        compose.onNodeWithContentDescription("Home").performClick()
        compose.waitFor("Sign out")
    }

    // From Home to the record's class: its batch, then its class at this place in the list.
    private fun openReview(title: String, batch: String, index: Int) {
        compose.waitFor(title)
        compose.onNodeWithText(title).performClick()
        compose.waitFor("Choose the correct class to review and resave this record. The original saved data remains available.")
        compose.waitFor(batch)
        compose.onNodeWithText(batch).performClick()
        compose.waitFor("Open class")
        compose.onAllNodesWithText("Open class")[index].performClick()
        compose.waitFor("Selected class ${index + 1}")
    }

    @Test
    fun backLeavesTheSelectionFirstThenEachWorkspaceReturnsHome() {
        compose.signInToHome()
        compose.press("Training")
        compose.waitFor("Construction Safety – Batch A")
        compose.onNodeWithText("Construction Safety – Batch A").performClick()
        compose.waitFor("Open class")
        // The first back drops the batch's class list for the batch chooser; the second leaves
        // Training for Home.
        back()
        compose.waitFor("Choose a batch")
        back()
        compose.waitFor("Sign out")
        compose.press("Reports")
        compose.waitFor("batches: 3")
        back()
        compose.waitFor("Sign out")
    }

    @Test
    fun reportsOpenOnTheirOwnAfterTraining() {
        compose.openTool("Construction Safety – Batch A", 2, "Topics")
        goHome()
        compose.press("Reports")
        compose.waitFor("batches: 3")
        // Reports opened after Training must show neither the batch chooser nor the batch the
        // trainer was working in.
        compose.onNodeWithContentDescription("Change batch").assertDoesNotExist()
        compose.onNodeWithText("Construction Safety – Batch A").assertDoesNotExist()
    }

    @Test
    fun signOutNeedsThePortalThenShowsTheSignIn() {
        compose.signInToHome()
        // A port on this machine where nothing listens.
        System.setProperty("field.portal", "http://127.0.0.1:1")
        // With nothing listening, the sign-out call fails; the error shows and Home stays, as the
        // Training button proves.
        compose.press("Sign out")
        compose.waitFor("The portal could not be reached. Check the connection and try again.")
        compose.onNodeWithText("Training").assertExists()
        // The property is set back to the portal's address so the second press reaches it; after
        // that no UPBOCW session is stored.
        System.setProperty("field.portal", app.portal.baseUrl)
        compose.press("Sign out")
        compose.waitFor("Username")
        assertNull(FieldSessionStore(app.context).current(Programme.UPBOCW))
    }

    @Test
    fun aSyncRunOfTheEnqueuedWorkUpdatesTheOpenClassInPlace() {
        compose.saveClassDate(app, LocalDate.now().plusDays(6).toString())
        // The sync runs through the app's enqueued work while the class screen stays open, so that
        // screen must change its status line by itself.
        app.runEnqueuedSync()
        compose.waitFor("Class date · Synced")
        compose.onNodeWithText("Class date · Waiting to send").assertDoesNotExist()
    }

    @Test
    fun aPhotoSentWithNoReplyIsCheckedFromHomeAndTheNextPhotoFollows() {
        compose.openTool("Construction Safety – Batch A", 2, "Evidence")
        compose.pick(app, "first.jpg", "first-photo".toByteArray())
        compose.press("Save Photo")
        compose.waitFor("Photo · Waiting to send")
        compose.pick(app, "second.jpg", "second-photo".toByteArray())
        compose.press("Save Photo")
        compose.waitUntil(15_000) { compose.waitForIdle(); app.saved(RecordKind.EVIDENCE).size == 2 }
        // The portal drops its reply to the next sync request, so the app never learns whether the
        // first photo arrived.
        app.portal.dropNextSyncReply = true
        app.runEnqueuedSync()
        goHome()
        openReview("Evidence · Needs review", "Construction Safety – Batch A", 2)
        // Sending it again as a third-party record returns the portal's receipt for the earlier
        // request, and the record is marked synced.
        compose.press("Queue as a third-party record")
        compose.waitFor("The portal confirmed its receipt of this request. The record is synced.")
        app.sync()
        assertEquals(listOf(DeliveryState.SYNCED, DeliveryState.SYNCED), app.saved(RecordKind.EVIDENCE).map { it.state })
        // Two entries, not three, show that the resend did not add the first photo a second time.
        assertEquals(2, app.portalClass(1003).getJSONArray("evidence").length())
    }

    @Test
    fun aClassDateThePortalRefusedIsCorrectedFromHomeAndSynced() {
        // February never has a 30th day, so the portal refuses this date and the record is flagged
        // on Home.
        compose.saveClassDate(app, "2026-02-30")
        app.runEnqueuedSync()
        goHome()
        openReview("Class date · Needs review", "Electrical Work Safety – Batch B", 1)
        val date = LocalDate.now().plusDays(5).toString()
        compose.onNode(hasSetTextAction()).performTextReplacement(date)
        compose.press("Save class date")
        // Resaving puts the same record back to PENDING instead of adding a new one, which
        // single() checks.
        compose.waitUntil(15_000) { compose.waitForIdle(); app.saved(RecordKind.SET_CLASS_DATE).single().state == DeliveryState.PENDING }
        app.sync()
        assertEquals(DeliveryState.SYNCED, app.saved(RecordKind.SET_CLASS_DATE).single().state)
        assertEquals(date, app.portalClass(2002).getString("date"))
    }
}
