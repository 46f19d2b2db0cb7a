/*
 * Validates an SM programme proposal held in Compose state and queues it for sync. It reads the
 * owner's stored proposals, picks the edited record, settles the server id and revision baseline,
 * and rejects conflicts with require. It then saves a JSON payload through saveForSync and returns
 * that call's result.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal suspend fun saveSmProposal(
    db: FieldDatabase,
    owner: String,
    localLocations: Map<Int, FieldRecord>,
    submit: Boolean,
    editing: MutableState<FieldRecord?>,
    proposalId: MutableIntState,
    cachedAt: MutableLongState,
    locationId: MutableIntState,
    baseRevision: MutableState<String>,
    programId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>
): String {
    val storedProposals = db.records(owner, Programme.SM).filter { it.kind == RecordKind.PROGRAM_PROPOSAL }
    // Prefers the stored copy of the edited record, so later checks see its stored state and
    // revision.
    val target = storedProposals.find { it.id == editing.value?.id } ?: editing.value
    // A positive resolvedId wins; zero, negative or no target falls back to proposalId, and an id
    // of 0 skips the revision check below.
    val submissionId =
        target?.let { record -> resolvedId(record).takeIf { it > 0 } ?: proposalId.intValue }
            ?: proposalId.intValue
    // Another proposal that is unsynced or newer than the cache already targets the same location.
    val conflict = storedProposals.any { other ->
        other.id != target?.id &&
            (other.state != DeliveryState.SYNCED ||
                other.acknowledgedAt > cachedAt.longValue &&
                resolvedId(other) != submissionId) &&
            if (locationId.intValue < 0) {
                // Negative ids name local locations, matched by their local record id; an unknown
                // id yields null and never matches.
                JSONObject(other.payload).optString("locationLocalId") ==
                    localLocations[locationId.intValue]?.id
            } else {
                JSONObject(other.payload).optInt("trainingCentreId") == locationId.intValue
            }
    }
    require(!conflict) {
        "This location already has a saved proposal. Review that proposal before creating another."
    }
    // A stored proposal already saved with submit set may change only once it reaches
    // NEEDS_REVIEW.
    require(target == null || !JSONObject(target.payload).optBoolean("submit") || target.state == DeliveryState.NEEDS_REVIEW) {
        "This submission is awaiting its server result. Refresh or check its receipt before making another change."
    }
    // A stored revision that differs from the editor's wins; otherwise the editor's baseRevision
    // is used.
    val baseline = if (target != null && target.serverRevision.isNotBlank() && target.serverRevision != editing.value?.serverRevision) {
        target.serverRevision
    } else {
        baseRevision.value
    }
    require(submissionId == 0 || baseline.isNotBlank()) { "Download this proposal before editing so its current revision can be checked." }
    // Local locations store trainingCentreId 0, and server ones store an empty locationLocalId;
    // toInt throws on non-numeric participants.
    val payload = JSONObject()
        .put("proposalId", submissionId)
        .put("programId", programId.intValue)
        .put("trainingCentreId", locationId.intValue.coerceAtLeast(0))
        .put("locationLocalId", localLocations[locationId.intValue]?.id ?: "")
        .put("dateFrom", dateFrom.value)
        .put("expectedParticipants", participants.value.toInt())
        .put("submit", submit).put("serverRevision", baseline)
    return db.saveForSync(
        owner, Programme.SM, RecordKind.PROGRAM_PROPOSAL, payload, target?.id, baseline,
        listOfNotNull(localLocations[locationId.intValue]?.id)
    )
}
