/*
 * Sends a participant deletion through action with smPerson's record and its serverRevision, and
 * clears the pending deletion only after action returns.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState

import org.obvivio.field.data.RecordKind
import org.json.JSONObject

class SmParticipantsDelete(
    private val action: suspend (RecordKind, JSONObject, String?) -> Unit,
    private val p: JSONObject,
    private val deletion: MutableState<JSONObject?>
) {
    suspend operator fun invoke() {
        action(RecordKind.PARTICIPANT_DELETE, smPerson(p), p.optString("serverRevision"))
        deletion.value = null
    }
}
