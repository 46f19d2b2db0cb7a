/*
 * Captures a GPS fix into gps state and reports its accuracy.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix

internal suspend fun captureGpsReport(activity: Activity, gps: MutableState<CaptureFix?>, message: MutableState<String>) {
    gps.value = captureGps(activity)
    // toInt truncates, so 4.9 m shows as ±4 m.
    message.value = "GPS captured: ±" + gps.value!!.accuracy.toInt() + " m."
}
