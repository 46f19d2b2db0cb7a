/*
 * Checks MainActivity's lock state. The unlocked flag and launchEpoch survive recreation, a VIEW
 * intent, and a launcher intent reopened from recents. Only a plain launcher MAIN intent locks the
 * activity again and moves launchEpoch on by one, from 3 to 4.
 */
package org.obvivio.field

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class LockRulesTest {
    @Test
    fun unlockSurvivesRecreationAndOnlyALauncherOpenRelocks() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().unlocked = true
        controller.get().launchEpoch = 3
        controller.recreate()
        val activity = controller.get()
        assertTrue(activity.unlocked)
        assertEquals(3, activity.launchEpoch)
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertTrue(activity.unlocked)
        assertEquals(3, activity.launchEpoch)
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertFalse(activity.unlocked)
        assertEquals(4, activity.launchEpoch)
    }
}
