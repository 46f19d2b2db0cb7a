/*
 * Turns the form's state map into a participant payload, enforces the mandatory rules, awaits
 * save, and then resets the shared Compose state. A failed rule throws IllegalArgumentException
 * before save is called. If save throws, the reset is skipped, so the form keeps its input.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import org.json.JSONArray
import org.json.JSONObject

class SmParticipantsSave(
    private val values: SnapshotStateMap<String, String>,
    private val rules: List<JSONObject>,
    private val save: suspend (JSONObject, String?, String?) -> Unit,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val editing: MutableState<JSONObject?>,
    private val labels: Map<String, String>,
    private val photo: MutableState<JSONObject?>,
    private val formKey: MutableIntState,
    private val query: MutableState<String>,
    private val filter: MutableState<String>,
    private val savedParticipant: MutableState<JSONObject?>,
    private val savedSequence: MutableIntState
) {
    suspend operator fun invoke() {
        val payload = JSONObject()
        // An edit keeps its stored order when it is positive; otherwise the current time is used.
        payload.put("localEntryOrder", editing.value?.optLong("localEntryOrder")?.takeIf { it > 0L } ?: System.currentTimeMillis())
        values.forEach { (key, value) -> if (key in labels) payload.put(key, value.trim()) }
        // Reads participantId, falling back to id and then to 0; a value above 0 marks an existing
        // participant.
        val id = editing.value?.optInt("participantId", editing.value?.optInt("id") ?: 0) ?: 0
        payload.put("participantId", id)
        rules.filter { it.optBoolean("isMandatory") }.forEach { rule ->
            val key = rule.getString("key")
            // The photo rule is met by either a newly picked photo or an existing photoPath.
            if (key == "photoUploadId" || key == "photoPath") {
                val existing = editing.value?.optString("photoPath")
                if (photo.value == null && existing.isNullOrBlank()) throw IllegalArgumentException("Participant photo is required.")
            } else if (!(key == "idNumber" && id > 0) && payload.optString(key).isBlank()) {
                throw IllegalArgumentException((labels[key] ?: key) + " is required.")
            }
        }
        photo.value?.let { payload.put("attachments", JSONArray().put(it)) }
        // New entries keep the retained fields for the next form; edits start empty
        val retained = if (editing.value == null) smRetainedFields(values.toMap()) else emptyMap()
        // This copy is taken before editing is cleared below, so the edit branch at the end still
        // has the record.
        val editedParticipant = editing.value?.let { JSONObject(it.toString()) }
        save(payload, editing.value?.optString("serverRevision").orEmpty(), editing.value?.optString("localId")?.takeIf { it.isNotBlank() })
        editing.value = null
        values.clear()
        values.putAll(retained)
        photo.value = null
        formKey.intValue += 1
        // Runs only after an edit: it clears search and focus, then publishes the saved record and
        // bumps the sequence so observers react.
        editedParticipant?.let {
            query.value = ""
            filter.value = "all"
            focusManager.clearFocus()
            keyboard?.hide()
            savedParticipant.value = it
            savedSequence.intValue += 1
        }
    }
}
