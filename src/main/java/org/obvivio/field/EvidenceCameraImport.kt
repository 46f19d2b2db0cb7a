/*
 * Imports a camera file on the IO dispatcher into state, flagging progress and recording failures.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

suspend fun evidenceCameraImport(cameraFile: File, importing: MutableState<Boolean>, activity: Activity, file: MutableState<JSONObject?>, error: MutableState<String?>) {
    importing.value = true
    // Deletion runs only after the result is stored, so a failed import leaves the camera file in
    // place.
    try { file.value = withContext(Dispatchers.IO) { importCameraFile(activity, cameraFile) }; cameraFile.delete() }
    catch (e: Exception) { error.value = e.message.orEmpty() } finally { importing.value = false }
}
