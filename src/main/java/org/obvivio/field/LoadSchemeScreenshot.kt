/*
 * Reads the picked image off the main thread and stores it in screenshot, which the save step
 * attaches to its payload.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.obvivio.field.data.FieldAttachmentStore

internal suspend fun loadSchemeScreenshot(activity: Activity, uri: Uri, screenshot: MutableState<JSONObject?>) {
    screenshot.value = withContext(Dispatchers.IO) { loadPickedScreenshot(activity, uri) }
}

// The picked screenshot copied into app storage, as a descriptor with uploadId and kind.
internal fun loadPickedScreenshot(activity: Activity, uri: Uri): JSONObject = FieldAttachmentStore(activity).import(uri, "Photo", null)
