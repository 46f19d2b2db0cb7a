/*
 * Issues a reschedule_preview request for one programme and returns the API's JSON reply as is.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal fun sendReschedulePreview(
    api: FieldApiClient,
    programme: Programme,
    input: JSONObject
): JSONObject = api.request(programme, "reschedule_preview", input)
