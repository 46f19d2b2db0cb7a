/*
 * Loads a proposal into the planning form and clears it again: populate fills the shared form
 * fields and the base revision from a server row or a saved record, refusing proposals the catalog
 * marks uneditable, and resetForm hides the form and drops the edited record.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

// Fills the planning form from a server row, or from a locally saved record when one is given.
private fun populate(row: JSONObject, local: FieldRecord? = null) {
    proposalId = if (local != null) resolvedId(local) else row.optInt("proposalId", row.optInt("id"))
    val proposal = rows(catalog, "proposals").firstOrNull { it.optInt("id") == proposalId }
    // Throws IllegalArgumentException only when the id is positive, the catalog lists it and
    // canEdit is false; proposalId is already set by then, but later fields are not.
    require(proposalId <= 0 || proposal == null || proposal.optBoolean("canEdit")) { "This proposal has been submitted or locked and can no longer be edited." }
    programId = row.optInt("programId")
    // Locally created locations get a negative id derived from their local id.
    locationId = if (row.optString("locationLocalId").isNotBlank()) {
        -((row.optString("locationLocalId").hashCode() ushr 1).coerceAtLeast(1))
    } else row.optInt("trainingCentreId")
    dateFrom = row.optString("dateFrom")
    participants = row.optInt("expectedParticipants").takeIf { it > 0 }?.toString().orEmpty()
    val savedRevision = row.optString("serverRevision").ifBlank {
        local?.serverRevision ?: ""
    }
    // The catalog's revision wins, then the saved record's, then the row's.
    baseRevision = proposal?.optString("serverRevision")?.takeIf { it.isNotBlank() } ?: local?.serverRevision?.takeIf { it.isNotBlank() } ?: savedRevision
    // Warns only when a saved record has a known revision that differs from the base.
    if (local != null && savedRevision.isNotBlank() && baseRevision != savedRevision) {
        notice = "This proposal changed on the server. Your saved values are shown below; review them before saving against the downloaded version."
    }
    editing = local
    form = true
}

private fun resetForm() {
    form = false
    editing = null
}
