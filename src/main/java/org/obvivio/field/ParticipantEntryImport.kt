/*
 * Reads a participant attachment from a Uri on the IO dispatcher and sets importing for the
 * duration of the read.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.obvivio.field.data.FieldAttachmentStore

internal suspend fun participantEntryImport(
    importing: MutableState<Boolean>,
    activity: Activity,
    uri: Uri,
    attachment: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    importing.value = true
    try {
        attachment.value = withContext(Dispatchers.IO) { readParticipantAttachment(activity, uri) }
    } catch (e: Exception) {
        // A message-less exception stores an empty string, and attachment keeps its previous
        // value.
        error.value = e.message.orEmpty()
    } finally {
        // This runs on success and failure alike, so the importing flag is always cleared.
        importing.value = false
    }
}

// The picked photo copied into app storage, as a descriptor with uploadId and kind.
internal fun readParticipantAttachment(activity: Activity, uri: Uri): JSONObject = FieldAttachmentStore(activity).import(uri, "Photo", null)
