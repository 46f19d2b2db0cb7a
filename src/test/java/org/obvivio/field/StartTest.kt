/*
 * Checks the startup film's timing on a clock that moves only when told: the logo still shows at
 * 3.5 s, is gone by 5.5 s, and the sign-in form has appeared. No portal is started.
 */
package org.obvivio.field

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = appRule()

    @Test
    fun filmPlaysToItsEndAndTheAppMovesOn() {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithContentDescription("ACMEORG logo").assertExists()
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithContentDescription("ACMEORG logo").assertDoesNotExist()
        compose.onNodeWithText("Username").assertExists()
    }
}
