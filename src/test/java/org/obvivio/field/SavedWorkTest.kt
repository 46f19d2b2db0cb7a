package org.obvivio.field

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.RecordKind
import org.robolectric.annotation.Config

// What is saved on this device and how it is settled with the portal, from the app's start: a
// class date for batch B's second class is saved, then synced.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class SavedWorkTest {
    @get:Rule(order = 0)
    val app = PortalRule()

    @get:Rule(order = 1)
    val compose = appRule()

    @Test
    fun aRecordThePortalRefusesShowsItsReasonInSavedWork() {
        // There is no 30 February, so the portal refuses the date and the screen shows its reason
        // under Needs review.
        compose.saveClassDate(app, "2026-02-30")
        app.sync()
        compose.comeBack()
        compose.waitFor("Class date · Needs review")
        compose.onNodeWithText("Choose a valid class date.").assertExists()
    }

    @Test
    fun aRefusedTokenAsksForSignInAndTheHeldRecordIsSentAfterIt() {
        val date = LocalDate.now().plusDays(6).toString()
        compose.saveClassDate(app, date)
        app.portal.revokeTokens()
        app.sync()
        // The refused token leaves the record held as AUTH_REQUIRED.
        assertEquals(DeliveryState.AUTH_REQUIRED, app.saved(RecordKind.SET_CLASS_DATE).single().state)
        compose.comeBack()
        compose.waitFor("Sign in again to resume synchronization.")
        compose.onNodeWithText("Password").performTextInput("field-pass")
        compose.press("Sign in")
        // Signing in again returns the held record to PENDING; each poll idles first so work on
        // the main looper can finish.
        compose.waitUntil(15_000) { compose.waitForIdle(); app.saved(RecordKind.SET_CLASS_DATE).single().state == DeliveryState.PENDING }
        app.sync()
        assertEquals(DeliveryState.SYNCED, app.saved(RecordKind.SET_CLASS_DATE).single().state)
        assertEquals(date, app.portalClass(2002).getString("date"))
    }
}
