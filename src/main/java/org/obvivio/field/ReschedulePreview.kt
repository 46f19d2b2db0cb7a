/*
 * Moves the reschedule_preview request onto the IO dispatcher, so the caller suspends instead of
 * running the request on its own thread.
 */
package org.obvivio.field

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.json.JSONObject

suspend fun loadReschedulePreview(
    api: FieldApiClient,
    programme: Programme,
    input: JSONObject
): JSONObject = withContext(Dispatchers.IO) { sendReschedulePreview(api, programme, input) }
