/*
 * Reads the photo at uri with readPhoto on the IO dispatcher, off the calling thread, then assigns
 * the result to photo back in the caller's context.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.obvivio.field.data.FieldAttachmentStore

class SmParticipantsPhotoPicker(
    private val activity: Activity,
    private val uri: Uri,
    private val photo: MutableState<JSONObject?>
) {
    suspend operator fun invoke() {
        photo.value = withContext(Dispatchers.IO) { readPhoto(activity, uri) }
    }
}

// The picked photo copied into app storage, as a descriptor with uploadId and kind.
internal fun readPhoto(activity: Activity, uri: Uri): JSONObject = FieldAttachmentStore(activity).import(uri, "Photo", null)
