/*
 * Checks the scheme form held in Compose state, refuses a second unsynced registration for the
 * same person and scheme, then passes the payload to the supplied action and clears the form. A
 * failed check throws IllegalArgumentException carrying the user-facing message.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveSchemeRegistration(
    records: List<FieldRecord>,
    person: JSONObject,
    action: suspend (RecordKind, JSONObject, String) -> Unit,
    scheme: MutableState<String>,
    number: MutableState<String>,
    editing: MutableState<JSONObject?>,
    screenshot: MutableState<JSONObject?>,
) {
    require(scheme.value.toIntOrNull() != null) { "Select a scheme." }
    // When editing is non-null, the existing number and screenshot may be kept, so both checks are
    // skipped.
    require(number.value.isNotBlank() || editing.value != null) { "Enter the registration number." }
    require(screenshot.value != null || editing.value != null) { "Attach confirmation screenshot." }
    // Matches by participantId only when it is positive, otherwise by a non-blank
    // participantLocalId; e.g. a payload with participantId 0 and localId "a1" matches a person
    // whose localId is "a1".
    val duplicatePending = records.any { record ->
        val payload = JSONObject(record.payload)
        record.kind == RecordKind.SCHEME_REGISTRATION &&
            record.state != DeliveryState.SYNCED &&
            payload.optInt("schemeId") == scheme.value.toInt() &&
            (
                payload.optInt("participantId") > 0 && payload.optInt("participantId") == person.optInt("participantId", person.optInt("id")) ||
                    payload.optString("participantLocalId").isNotBlank() && payload.optString("participantLocalId") == person.optString("localId")
                )
    }
    require(!duplicatePending) { "This scheme already has a pending registration. Check Sync before adding another." }
    // registrationId is 0 for a new entry, and the revision argument is empty unless editing.
    action(
        RecordKind.SCHEME_REGISTRATION,
        smPerson(person).put("schemeId", scheme.value.toInt()).put("registrationNumber", number.value)
            .put("registrationId", editing.value?.optInt("id") ?: 0)
            .also { payload -> screenshot.value?.let { payload.put("attachments", JSONArray().put(it)) } },
        editing.value?.optString("serverRevision").orEmpty(),
    )
    // Reached only if action returns without throwing; the scheme selection is left set.
    number.value = ""
    screenshot.value = null
    editing.value = null
}
