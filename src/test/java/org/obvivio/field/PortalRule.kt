package org.obvivio.field

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.stubs.StandInPortal
import org.robolectric.Shadows.shadowOf

// Starts the stand-in portal, points the portal setting at it, and gives the app a test WorkManager
// (Robolectric runs no manifest initialiser). The sync worker runs when a test calls sync().
class PortalRule : ExternalResource() {
    lateinit var portal: StandInPortal
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Granted up front, so no permission dialog stays open over the activity.
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
        )
        // FileProvider keeps its paths in a static cache that outlives the test, and with them the
        // last test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        portal = StandInPortal().start()
        System.setProperty("field.portal", portal.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    override fun after() {
        portal.close()
        System.clearProperty("field.portal")
    }

    // The row the portal holds now in one of its lists.
    fun portalRow(list: String, key: String, id: Int): JSONObject = portal.state().getJSONArray(list).let { all ->
        (0 until all.length()).map(all::getJSONObject).single { it.getInt(key) == id }
    }

    fun sync() = runBlocking { TestListenableWorkerBuilder<FieldSyncWorker>(context).build().doWork() }
}

// Effects run on a queued test dispatcher, so code after withContext(Dispatchers.IO) resumes on the
// main thread as in the app, not on the IO thread as with the rule's default unconfined dispatcher.
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

fun ComposeTestRule.playFilm() {
    mainClock.advanceTimeBy(5_000)
    waitForIdle()
}

fun ComposeTestRule.waitFor(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.press(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

// Through the film, the seed account's sign-in and a new PIN, to Home.
fun ComposeTestRule.signInToHome() {
    playFilm()
    onNodeWithText("Username").performTextInput("trainer")
    onNodeWithText("Password").performTextInput("field-pass")
    press("Sign in")
    waitFor("Set a PIN")
    onNodeWithText("PIN").performTextInput("1234")
    press("Set PIN")
    waitFor("Training")
}
