/*
 * Drives the signed-in app through the Training and Reports screens and checks what is shown and
 * what the portal holds afterwards. Edits are saved locally and confirmed with waitForSaved
 * against PortalRule's store. They reach the portal only when app.sync() runs, after which
 * portalRow reads the portal's copy. Order 0 puts PortalRule outside the compose rule, so the
 * portal is up before the activity starts and outlives it.
 */
package org.obvivio.field

import android.net.ConnectivityManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.obvivio.field.data.RecordKind
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Browsing assigned training from the app's start, against the stand-in portal. The tall screen
// keeps every card in view, so no test has to scroll.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class BrowseTest {
    @get:Rule(order = 0)
    val app = PortalRule()

    @get:Rule(order = 1)
    val compose = appRule()

    /**
     * Reaches batch A's class list; waiting for "Open class" makes sure the class cards exist
     * before any test picks one by its place.
     */
    private fun openBatchA() {
        compose.signInToHome()
        compose.press("Training")
        compose.waitFor("Construction Safety – Batch A")
        compose.onNodeWithText("Construction Safety – Batch A").performClick()
        compose.waitFor("Open class")
    }

    /**
     * The index counts the "Open class" buttons from zero while the header counts from one, so
     * index 2 waits for "Selected class 3".
     */
    private fun openClass(index: Int) {
        compose.onAllNodesWithText("Open class")[index].performClick()
        compose.waitFor("Selected class ${index + 1}")
    }

    /**
     * Takes the first node that has both the label and a click action, so plain text with the same
     * words is not the one pressed.
     */
    private fun stage(name: String) = compose.onAllNodes(hasText(name) and hasClickAction())[0].performClick()

    @Test
    fun trainingListsTheBatchesAndFiltersTheirClassesByStage() {
        compose.signInToHome()
        compose.press("Training")
        compose.waitFor("Electrical Work Safety – Batch B")
        compose.onNodeWithText("3 classes").assertExists()
        compose.onNodeWithText("Construction Safety – Batch A").performClick()
        compose.waitFor("Class 3")
        // Completed keeps only Class 1 and Running keeps Classes 2 and 3; waitForIdle lets the
        // filtered list recompose before shown is read.
        stage("Completed")
        compose.waitForIdle()
        assertEquals(listOf(true, false, false), listOf("Class 1", "Class 2", "Class 3").map(compose::shown))
        stage("Running")
        compose.waitForIdle()
        assertEquals(listOf(false, true, true), listOf("Class 1", "Class 2", "Class 3").map(compose::shown))
    }

    @Test
    fun anOpenedClassShowsItsToolsAndBothBacksReturnToTheList() {
        openBatchA()
        openClass(2)
        listOf("Participants", "Attendance", "Topics", "Feedback", "Class media", "Class actions").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The on-screen back and the system back must each drop the selection and leave the class
        // list with its buttons.
        compose.press("Back to batch groups")
        compose.waitForIdle()
        assertEquals(false, compose.shown("Selected class 3"))
        openClass(2)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(false, compose.shown("Selected class 3"))
        compose.onAllNodesWithText("Open class")[0].assertExists()
    }

    @Test
    fun downloadedClassesOpenWithThePortalStopped() {
        openBatchA()
        // The download can take a while, so the wait allows up to 15 seconds for the count of
        // stored classes.
        compose.press("Download classes for offline use")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Downloaded 3 classes", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The device goes offline, so no failed connection switches later tests to the cache.
        @Suppress("DEPRECATION")
        shadowOf(compose.activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With the portal closed, finding the Participants tool of an opened class proves the
        // class came from the device's copy.
        app.portal.close()
        openClass(0)
        compose.onNodeWithText("Participants").assertExists()
    }

    @Test
    fun aSavedBatchCodeIsQueuedAndReachesThePortalBySync() {
        openBatchA()
        compose.press("Batch settings")
        compose.onNode(hasSetTextAction()).performTextReplacement("LKO-42")
        compose.press("Save batch code")
        compose.waitForSaved(app, RecordKind.SET_EXTERNAL_BATCH_CODE)
        app.sync()
        // Batch A is batch 101 on the portal, and the code appears there only after sync sends the
        // queued record.
        assertEquals("LKO-42", app.portalRow("batches", "batchId", 101).getString("externalBatchCode"))
    }

    @Test
    fun aBatchWithEveryClassCompletedIsClosedOnThePortalAndARefreshShowsIt() {
        compose.signInToHome()
        compose.press("Training")
        compose.waitFor("Scaffolding Safety – Batch C")
        compose.onNodeWithText("Scaffolding Safety – Batch C").performClick()
        compose.waitFor("Open class")
        compose.press("Batch settings")
        compose.press("Complete batch")
        compose.waitForSaved(app, RecordKind.COMPLETE_BATCH)
        // Sync marks batch 103 Completed on the portal; the later refresh downloads that status,
        // which is why Complete batch is then disabled.
        app.sync()
        assertEquals("Completed", app.portalRow("batches", "batchId", 103).getString("status"))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.press("Refresh assigned training")
        // A press while the refresh still holds the screen is ignored, so it is pressed until the settings open.
        compose.waitUntil(15_000) {
            if (!compose.shown("Batch completion")) compose.press("Batch settings")
            compose.shown("Batch completion")
        }
        compose.button("Complete batch").assertIsNotEnabled()
    }

    @Test
    fun reportsShowThePortalsProgrammeFigures() {
        compose.signInToHome()
        compose.press("Reports")
        compose.waitFor("batches: 3")
        compose.onNodeWithText("classes Running: 1").assertExists()
    }
}
