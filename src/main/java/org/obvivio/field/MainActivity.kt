/*
 * Hosts the Compose UI and keeps lock state that the UI reads. onCreate restores unlocked and
 * launchEpoch from the bundle, then renders FieldApp inside RequiredPermissions, passing this
 * activity down so both can observe these fields. onResume bumps resumeTick, and onNewIntent
 * relocks and bumps launchEpoch whenever isLauncherOpen accepts the new intent.
 */
package org.obvivio.field

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    /**
     * The unlock state is kept across configuration changes through the saved
     * instance state. Re-opening the app from the launcher locks it again.
     */
    var unlocked by mutableStateOf(false)
    /**
     * Not saved, so it restarts at 0 when the activity is recreated; only its changes matter.
     */
    var resumeTick by mutableIntStateOf(0)
    var launchEpoch by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start the bundle is null, so the workspace starts locked with epoch 0.
        unlocked = savedInstanceState?.getBoolean(STATE_UNLOCKED) ?: false
        launchEpoch = savedInstanceState?.getInt(STATE_LAUNCH_EPOCH) ?: 0
        setContent {
            MaterialTheme(colorScheme = bocwColors, typography = fieldTypography) {
                RequiredPermissions(this) { FieldApp(this) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumeTick++
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_UNLOCKED, unlocked)
        outState.putInt(STATE_LAUNCH_EPOCH, launchEpoch)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent)
        // Null categories become an empty set so the check always gets a value.
        if (isLauncherOpen(intent.action, intent.categories ?: emptySet(), intent.flags)) {
            unlocked = false
            launchEpoch++
        }
    }

    companion object {
        private const val STATE_UNLOCKED = "workspaceUnlocked"
        private const val STATE_LAUNCH_EPOCH = "launchEpoch"
    }
}
