/*
 * Decides whether a participant counts as registered by combining server registration objects with
 * locally queued field records, and also provides the screen's small pieces of state. The screen's
 * state lives in Compose snapshot holders that the get/set wrappers read and write. Background
 * actions go through runWork, which brackets each one with the shared busy and error flags. A
 * picked photo flows from onPhotoPicked through runWork into attachPhoto, which stores a
 * path-and-type object in the photo state.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

// State factories and accessors for the screen's remembered values, the background
// task runner that drives busy and error state, the photo-pick callback, and the
// helpers that work out which participants are registered.
private fun newEditingState() = mutableStateOf<JSONObject?>(null)
private fun <K, V> newStateMap(): SnapshotStateMap<K, V> = mutableStateMapOf()
// The photo starts out as the first attachment of the participant being edited.
private fun newPhotoState(editing: MutableState<JSONObject?>) =
	mutableStateOf(getEditing(editing)?.optJSONArray("attachments")?.optJSONObject(0))

private fun getEditing(editing: MutableState<JSONObject?>) = editing.value
private fun setEditing(editing: MutableState<JSONObject?>, value: JSONObject?) { editing.value = value }
private fun getPhoto(photo: MutableState<JSONObject?>) = photo.value
private fun setPhoto(photo: MutableState<JSONObject?>, value: JSONObject?) { photo.value = value }
private fun getError(error: MutableState<String>) = error.value
private fun setError(error: MutableState<String>, value: String) { error.value = value }
private fun getBusy(busy: MutableState<Boolean>) = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun getFormKey(formKey: MutableIntState) = formKey.intValue
private fun setFormKey(formKey: MutableIntState, value: Int) { formKey.intValue = value }
private fun getEditorFocusRequest(editorFocusRequest: MutableIntState) = editorFocusRequest.intValue
private fun setEditorFocusRequest(editorFocusRequest: MutableIntState, value: Int) {
    editorFocusRequest.intValue = value
}
private fun getSavedParticipant(savedParticipant: MutableState<JSONObject?>) = savedParticipant.value
private fun setSavedParticipant(savedParticipant: MutableState<JSONObject?>, value: JSONObject?) {
    savedParticipant.value = value
}
private fun getSavedSequence(savedSequence: MutableIntState) = savedSequence.intValue
private fun setSavedSequence(savedSequence: MutableIntState, value: Int) {
    savedSequence.intValue = value
}
private fun getQuery(query: MutableState<String>) = query.value
private fun setQuery(query: MutableState<String>, value: String) { query.value = value }
private fun getFilter(filter: MutableState<String>) = filter.value
private fun setFilter(filter: MutableState<String>, value: String) { filter.value = value }
private fun getDeletion(deletion: MutableState<JSONObject?>) = deletion.value
private fun setDeletion(deletion: MutableState<JSONObject?>, value: JSONObject?) { deletion.value = value }

/**
 * Each launch sets busy and clears the previous error before the block runs, and finally clears
 * busy whether the block returns or throws. A thrown Exception's message becomes the error text,
 * or an empty string if it has none, so the exception does not leave the coroutine.
 */
private fun runWork(
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	error: MutableState<String>,
	block: suspend () -> Unit,
) {
	scope.launch {
		setBusy(busy, true)
		setError(error, "")
		try {
			block()
		} catch (e: Exception) {
			setError(error, e.message.orEmpty())
		} finally {
			setBusy(busy, false)
		}
	}
}

/**
 * Replaces any earlier photo rather than adding to the attachment list, and stores an empty type
 * when the content resolver reports none.
 */
private suspend fun attachPhoto(activity: Activity, uri: Uri, photo: MutableState<JSONObject?>) {
	val attachment = JSONObject().apply {
		put("path", uri.toString())
		put("type", activity.contentResolver.getType(uri).orEmpty())
	}
	setPhoto(photo, attachment)
}

private fun onPhotoPicked(
	activity: Activity,
	photo: MutableState<JSONObject?>,
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	error: MutableState<String>,
	uri: Uri?,
) {
	// A null uri starts no work and leaves busy, error and photo unchanged.
	if (uri != null) {
		runWork(scope, busy, error) { attachPhoto(activity, uri, photo) }
	}
}

private fun registrationsFor(registrations: List<JSONObject>, p: JSONObject): List<JSONObject> =
	registrations.filter {
		// The participant's key is its participantId, falling back to id; optInt gives 0 for
		// missing keys, so p = {id: 7} matches registrations whose participantId is 7.
		it.optInt("participantId") == p.optInt("participantId", p.optInt("id"))
	}

private fun registered(records: List<FieldRecord>, registrations: List<JSONObject>, p: JSONObject): Boolean {
	// Starts from the ids of this participant's server registrations; queued deletes remove ids
	// from this set.
	var active = registrationsFor(registrations, p).map { it.optInt("id") }.toMutableSet()
	var queued = false
	records.filter {
		// Only records still awaiting delivery count, and they are applied oldest first by
		// updatedAt.
		it.state !in listOf(DeliveryState.SYNCED, DeliveryState.LOCAL_ONLY, DeliveryState.NEEDS_REVIEW)
	}.sortedBy { it.updatedAt }.forEach { record ->
		val pay = JSONObject(record.payload)
		// Matches on a positive server participantId, or on participantLocalId when the
		// participant has a non-blank localId.
		val sameParticipant = (pay.optInt("participantId") > 0 &&
			pay.optInt("participantId") == p.optInt("participantId", p.optInt("id"))) ||
			(p.optString("localId").isNotBlank() && pay.optString("participantLocalId") == p.optString("localId"))
		if (!sameParticipant) return@forEach
		when (record.kind) {
			RecordKind.SCHEME_REGISTRATION -> queued = true
			RecordKind.SCHEME_DELETE -> active.remove(pay.optInt("registrationId"))
			else -> {}
		}
	}
	// For example, one server registration with id 4 plus a queued delete of registrationId 4
	// empties the set, giving false unless a registration is also queued.
	return active.isNotEmpty() || queued
}
