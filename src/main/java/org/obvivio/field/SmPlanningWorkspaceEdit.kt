/*
 * Opens a server proposal for editing. It refuses the proposal if a local record tied to it is
 * still unsynced, then reloads the workspace around the proposal's id. After that it re-reads the
 * proposal from the refreshed catalog and fills the form state from that copy. Because this lookup
 * and the canEdit check come after the load, they judge fresh data rather than the row that was
 * tapped.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

internal suspend fun loadProposalForEdit(
    proposals: List<FieldRecord>,
    row: JSONObject,
    live: Boolean,
    ledger: Boolean,
    activity: Activity,
    owner: String,
    api: FieldApiClient,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
) {
    // A local change to this proposal that is not yet synced blocks editing.
    proposals.firstOrNull {
        // A local record matches either through its payload's proposalId or through its serverId
        // string; for id 42 that means payload proposalId 42 or serverId "42".
        it.state != DeliveryState.SYNCED &&
            (JSONObject(it.payload).optInt("proposalId") == row.optInt("id") ||
                it.serverId == row.optInt("id").toString())
    }?.also {
        throw IllegalArgumentException(
            "This proposal has a saved change. Review that saved proposal first."
        )
    }
    // The proposal id is passed so the load is centred on this proposal.
    loadWorkspace(
        live,
        ledger,
        activity,
        owner,
        api,
        catalog,
        db,
        cachedAt,
        notice,
        row.optInt("id"),
    )
    // The proposal is looked up in catalog.value after the load rather than taken from row; if it
    // is absent, error throws IllegalStateException.
    val current = rows(catalog.value, "proposals").firstOrNull {
        it.optInt("id") == row.optInt("id")
    } ?: error("Proposal is no longer available.")
    // optBoolean returns false for a missing canEdit, so a proposal without the flag is refused.
    if (!current.optBoolean("canEdit")) {
        throw IllegalArgumentException("This proposal can no longer be edited.")
    }
    // No FieldRecord is passed here, unlike the save path, which also passes the stored record.
    populate(
        proposalId,
        catalog,
        programId,
        locationId,
        dateFrom,
        participants,
        baseRevision,
        notice,
        editing,
        form,
        current,
    )
}
