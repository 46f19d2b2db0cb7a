/*
 * Queues a delete of registration r through the supplied action, using its id and serverRevision,
 * then clears the delete state once action returns.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal suspend fun deleteSchemeRegistration(
    action: suspend (RecordKind, JSONObject, String) -> Unit,
    person: JSONObject,
    r: JSONObject,
    delete: MutableState<JSONObject?>,
) {
    action(
        RecordKind.SCHEME_DELETE,
        smPerson(person).put("registrationId", r.optInt("id")),
        r.optString("serverRevision"),
    )
    delete.value = null
}
