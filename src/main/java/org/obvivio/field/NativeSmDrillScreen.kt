/*
 * Shows a single fixed Text message in place of a drill screen and does not read its activity or
 * gateway arguments.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun NativeSmDrillScreen(activity: Activity, gateway: ProgramGateway) = Text("Live Drill Standby is available in the SM app.")
