/*
 * Covers the sign-in form and the PIN screens: the empty-form and wrong-password messages, the PIN
 * length rule, and the lock that returns when the app is opened again from the launcher. signIn
 * plays the film and submits the seed username with the given password; enterPin types into the
 * PIN field and presses the named button.
 */
package org.obvivio.field

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule(order = 0)
    val app = PortalRule()

    @get:Rule(order = 1)
    val compose = appRule()

    private fun signIn(password: String) {
        compose.playFilm()
        compose.onNodeWithText("Username").performTextInput("trainer")
        compose.onNodeWithText("Password").performTextInput(password)
        compose.press("Sign in")
    }

    private fun enterPin(pin: String, button: String) {
        compose.onNodeWithText("PIN").performTextInput(pin)
        compose.press(button)
    }

    @Test
    fun seedAccountSignsInSetsAPinAndReachesHome() {
        signIn("field-pass")
        compose.waitFor("Set a PIN")
        // Two digits are refused; performTextInput adds to the field's text, so the next two make
        // 1234 and the PIN is accepted.
        enterPin("12", "Set PIN")
        compose.onNodeWithText("Use 4 or more digits.").assertExists()
        enterPin("34", "Set PIN")
        compose.onNodeWithText("Training").assertExists()
        compose.onNodeWithText("Reports").assertExists()
    }

    @Test
    fun wrongPasswordKeepsTheSignInWithThePortalsMessage() {
        compose.playFilm()
        // With both fields empty, the form answers with its own message and stays.
        compose.press("Sign in")
        compose.onNodeWithText("Enter your username and password.").assertExists()
        signIn("not-the-password")
        compose.waitFor("The username or password is incorrect.")
        compose.onNodeWithText("Username").assertExists()
    }

    @Test
    fun launcherReopenAsksForThePinAgainAndRefusesAWrongOne() {
        signIn("field-pass")
        compose.waitFor("Set a PIN")
        enterPin("2468", "Set PIN")
        compose.onNodeWithText("Training").assertExists()
        // What MainActivity.onNewIntent does for a launcher open (LockRulesTest checks that it does).
        compose.runOnUiThread { compose.activity.unlocked = false; compose.activity.launchEpoch++ }
        // The relock plays the film again before the PIN prompt, so its clock is advanced again.
        compose.playFilm()
        compose.waitFor("Enter your PIN")
        enterPin("1357", "Unlock")
        compose.onNodeWithText("Wrong PIN. Try again.").assertExists()
        enterPin("2468", "Unlock")
        compose.onNodeWithText("Training").assertExists()
    }
}
