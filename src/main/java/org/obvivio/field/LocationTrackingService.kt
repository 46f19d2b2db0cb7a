/*
 * A stand-in for the other app's location-tracking service, which one of the LocationScreen
 * versions in TrainingScreens.kt starts. That service is not rebuilt here: this one binds to nothing
 * and is not declared in the manifest, so starting it does nothing.
 */
package org.obvivio.field

import android.app.Service
import android.content.Intent
import android.os.IBinder

class LocationTrackingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
