package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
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
        // A device has a boot count; the anchored clock that class start and end need rests on it.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        // The app serves the cache for a minute after a failed connection. A request cut off when the
        // last test's portal stopped must not send this test to the cache, as the clock starts anew.
        (SlowConnection::class.java.getDeclaredField("until").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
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

    // A class as the portal holds it now.
    fun portalClass(id: Int): JSONObject = portalRow("classes", "classId", id)

    // The seed account's records of one kind saved on this device.
    fun saved(kind: RecordKind) =
        FieldDatabase(context, autoSchedule = false).use { it.records("upbocw:7", Programme.UPBOCW) }.filter { it.kind == kind }

    fun sync() = runBlocking { TestListenableWorkerBuilder<FieldSyncWorker>(context).build().doWork() }

    // Runs the sync work that the app enqueued, as WorkManager does once the device is online.
    fun runEnqueuedSync() {
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(FieldSyncWorker.NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
    }
}

// Effects run on a queued test dispatcher, so code after withContext(Dispatchers.IO) resumes on the
// main thread as in the app, not on the IO thread as with the rule's default unconfined dispatcher.
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

fun ComposeTestRule.playFilm() {
    mainClock.advanceTimeBy(5_000)
    waitForIdle()
}

fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String) = waitUntil(15_000) { shown(text) }

fun ComposeTestRule.button(label: String) = onNode(hasText(label) and hasClickAction())

fun ComposeTestRule.press(label: String) = button(label).performClick()

// The records that disable a button after a save are read again off the main thread.
fun ComposeTestRule.waitUntilDisabled(label: String) =
    waitUntil(15_000) { onAllNodes(hasText(label) and hasClickAction() and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }

// The trainer leaves the app and comes back to it, so it reads its saved records again.
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.comeBack() {
    activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    waitForIdle()
}

// Idling lets work that runs on the main looper, such as a GPS capture, finish.
fun ComposeTestRule.waitForSaved(app: PortalRule, kind: RecordKind) =
    waitUntil(15_000) { waitForIdle(); app.saved(kind).isNotEmpty() }

// From the app's start to one tool of a class: the batch, then its class at this place in the list.
fun ComposeTestRule.openTool(batch: String, index: Int, tool: String) {
    signInToHome()
    press("Training")
    waitFor(batch)
    onNodeWithText(batch).performClick()
    waitFor("Open class")
    onAllNodesWithText("Open class")[index].performClick()
    waitFor("Selected class ${index + 1}")
    onNodeWithTag("class-tool-$tool").performClick()
    waitForIdle()
}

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

// Answers the activity the app started last, and waits for the form to take the file.
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.answer(data: Intent?, before: (Intent) -> Unit = {}) {
    val started = shadowOf(activity).nextStartedActivityForResult
    before(started.intent)
    runOnUiThread { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data) }
    waitForIdle()
    waitUntil(15_000) { onAllNodes(hasText("Save", substring = true) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
}

// A file chosen through the document picker that the open form starts.
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.pick(app: PortalRule, name: String, bytes: ByteArray) {
    val file = File(app.context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    press("Choose file")
    answer(Intent().setData(FileProvider.getUriForFile(app.context, "org.obvivio.field.fileprovider", file)))
}

// Batch B's second class gets a new date, saved on this device.
fun ComposeTestRule.saveClassDate(app: PortalRule, date: String) {
    openTool("Electrical Work Safety – Batch B", 1, "Class schedule")
    onNode(hasSetTextAction()).performTextReplacement(date)
    press("Save class date")
    waitForSaved(app, RecordKind.SET_CLASS_DATE)
    waitFor("Class date · Waiting to send")
}
