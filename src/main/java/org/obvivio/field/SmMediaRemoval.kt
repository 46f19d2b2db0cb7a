/*
 * Sends a media entry to the given delete action, then clears the pending-removal state.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun confirmSmMediaRemoval(
    delete: suspend (JSONObject) -> Unit,
    media: JSONObject,
    removing: MutableState<JSONObject?>
) {
    // Local entries are passed whole; others are identified by slot and path
    val resource = if (media.has("discardLocalId")) {
        media
    } else {
        JSONObject()
            .put("slot", media.optString("slot"))
            .put("path", media.optString("path"))
    }
    delete(resource)
    // This runs only after delete returns, so if delete throws, the state stays set.
    removing.value = null
}
