/*
 * Both live-screen composables ignore every parameter and only pass a fixed availability message
 * to Notice.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.Composable

@Composable
fun NativeSmLiveScreen(activity: Activity, gateway: ProgramGateway, batchId: Int, day: Int, onContinue: () -> Unit, onBack: () -> Unit) = Notice("SM broadcasting is available in the SM + EPEP app.")

/**
 * The onContinue and onBack callbacks are never invoked, so no navigation can start from either
 * screen.
 */
@Composable
fun NativeEpepLiveScreen(activity: Activity, classId: Int, day: Int, onContinue: () -> Unit, onBack: () -> Unit) = Notice("EPEP live streaming is available in the SM + EPEP app.")
