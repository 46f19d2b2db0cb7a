/*
 * Checks the start and end of a class against the device's location, the class date and class
 * completion. Each action is followed from the tool screen, to the record the app queues, to the
 * portal after sync. standAt puts a reading into the shadow LocationManager before the app asks
 * for it, and the queued payload is read back through app.saved and compared with that reading. A
 * start far from the venue, or one without precise location, must ask first and queue nothing
 * until the trainer goes on.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.RecordKind
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Class actions from the app's start against the stand-in portal: start and end with GPS, the
// class date and completing a class. Batch B's first class is scheduled today; batch A's second
// class has ended and its third is running.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class ClassActionsTest {
    @get:Rule(order = 0)
    val app = PortalRule()

    @get:Rule(order = 1)
    val compose = appRule()

    // The device's GPS has just read this place.
    private fun standAt(latitude: Double, longitude: Double) {
        // The time is set to now so the reading is dated at the moment of the test; the 8-metre
        // accuracy comes back in the payload as accuracyMeters 8.0.
        val fix = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.accuracy = 8f; it.time = System.currentTimeMillis()
        }
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    @Test
    fun aStartAtTheVenueQueuesTheFixAndThePortalRunsTheClass() {
        standAt(26.8471, 80.9458)
        compose.openTool("Electrical Work Safety – Batch B", 0, "Class actions")
        // No end before a start.
        compose.button("End class").assertIsNotEnabled()
        compose.press("Start class")
        compose.waitForSaved(app, RecordKind.CLASS_START)
        val payload = JSONObject(app.saved(RecordKind.CLASS_START).single().payload)
        assertEquals(listOf(26.8471, 80.9458, 8.0), listOf("latitude", "longitude", "accuracyMeters").map(payload::getDouble))
        // Instant.parse throws unless capturedAt is an ISO-8601 instant, so this line is itself
        // the check.
        Instant.parse(payload.getString("capturedAt"))
        // Once the start is queued the button stays disabled, so a second start cannot be queued.
        compose.waitUntilDisabled("Start class")
        app.sync()
        assertEquals("Running", app.portalClass(2001).getString("status"))
        // The portal keeps the start location as latitude and longitude joined by a comma, in the
        // digits the device read.
        assertEquals("26.8471,80.9458", app.portalClass(2001).getString("startGeoLocation"))
        // Back in the app, the portal's receipt is newer than the download, so the class loads again.
        compose.comeBack()
        // The expected line is built from the portal's own start time, with no end yet.
        compose.waitFor("Start: ${app.portalClass(2001).getString("startTime")}   End: --")
    }

    @Test
    fun aStartFarFromTheVenueAsksFirstAndIsQueuedOnlyWhenTheTrainerGoesOn() {
        // 26.8600 lies 0.0129 degrees of latitude north of where the first test stands; at about
        // 111.2 km per degree that is the 1434 metres in the prompt.
        standAt(26.8600, 80.9458)
        compose.openTool("Electrical Work Safety – Batch B", 0, "Class actions")
        compose.press("Start class")
        compose.waitFor("Out of GPS range")
        compose.onNodeWithText("You are 1434 metres from the training venue. Do you want to continue?").assertExists()
        compose.press("No")
        compose.waitForIdle()
        // Answering No must leave the queue empty, and the next press must ask again.
        assertTrue(app.saved(RecordKind.CLASS_START).isEmpty())
        compose.press("Start class")
        compose.waitFor("Out of GPS range")
        compose.press("Yes, continue")
        compose.waitForSaved(app, RecordKind.CLASS_START)
        // single() also shows that exactly one start was queued, from the accepted attempt;
        // 26.8600 is compared as 26.86 within 1e-9.
        assertEquals(26.86, JSONObject(app.saved(RecordKind.CLASS_START).single().payload).getDouble("latitude"), 1e-9)
    }

    @Test
    fun anEndNearTheStartLocationEndsTheRunningClass() {
        standAt(26.8469, 80.9460)
        compose.openTool("Construction Safety – Batch A", 2, "Class actions")
        compose.press("End class")
        compose.waitForSaved(app, RecordKind.CLASS_END)
        // Once the end is saved here, the class media can no longer change.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("class-tool-Evidence").performClick()
        compose.waitUntilDisabled("Choose file")
        app.sync()
        assertTrue(app.portalClass(1003).getString("endTime").isNotBlank())
    }

    @Test
    fun withoutPreciseLocationNothingIsQueuedUntilItIsAllowed() {
        shadowOf(app.context as Application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        standAt(26.8471, 80.9458)
        // The trainer answers the permission request that is open now.
        fun answer(fine: Int) = compose.runOnUiThread {
            val shadow = shadowOf(compose.activity)
            val request = shadow.nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra(PERMISSION_NAMES)!!
            val results = names.map { if (it == Manifest.permission.ACCESS_FINE_LOCATION) fine else PackageManager.PERMISSION_GRANTED }
            shadow.receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results.toIntArray()))
        }
        compose.openTool("Electrical Work Safety – Batch B", 0, "Class actions")
        // Declined when the app asked at its start, and again when the class starts.
        answer(PackageManager.PERMISSION_DENIED)
        compose.press("Start class")
        compose.waitForIdle()
        answer(PackageManager.PERMISSION_DENIED)
        compose.waitFor("Allow precise location to start or end class. Tap the action again to retry.")
        assertTrue(app.saved(RecordKind.CLASS_START).isEmpty())
        // Allowed on the next try, the same start carries on.
        compose.press("Start class")
        compose.waitForIdle()
        // The shadow application's grant makes later permission checks pass, and the result passed
        // to answer hands the waiting request its grant; with both, the pending start is queued
        // without another press.
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        answer(PackageManager.PERMISSION_GRANTED)
        compose.waitForSaved(app, RecordKind.CLASS_START)
    }

    @Test
    fun aNewClassDateIsShownAtOnceAndReachesThePortal() {
        // Five days ahead in yyyy-MM-dd form; the same string is expected on screen and as the
        // date of class 2002, batch B's second class.
        val date = LocalDate.now().plusDays(5).toString()
        compose.openTool("Electrical Work Safety – Batch B", 1, "Class schedule")
        compose.onNode(hasSetTextAction()).performTextReplacement(date)
        compose.press("Save class date")
        compose.waitForSaved(app, RecordKind.SET_CLASS_DATE)
        // The saved date shows before any sync, from the local record.
        compose.waitFor("Saved class date: $date")
        app.sync()
        assertEquals(date, app.portalClass(2002).getString("date"))
    }

    @Test
    fun anEndedClassIsCompletedOnThePortal() {
        // Batch A's second class, 1002 on the portal, has ended, so it can be completed.
        compose.openTool("Construction Safety – Batch A", 1, "Complete training")
        compose.press("Complete class")
        compose.waitForSaved(app, RecordKind.COMPLETE_CLASS)
        app.sync()
        assertEquals("Completed", app.portalClass(1002).getString("status"))
    }
}

/**
 * Extra keys under which the permission request carries the asked names and its result carries one
 * grant code per name, in the same order; answer reads the first and writes both.
 */
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
