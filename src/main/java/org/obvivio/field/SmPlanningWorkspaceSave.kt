/*
 * Opens a saved planning proposal again. A record held for review with its prepared request goes to
 * reconciliation. Otherwise the workspace is refreshed and the newest stored copy is
 * reopened in the form. The boolean from isReconcilable picks the path, and both paths that do
 * not throw end by calling onSaved.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncEngine
import org.json.JSONObject

internal suspend fun saveSmPlanningProposal(
    activity: Activity,
    owner: String,
    row: FieldRecord,
    body: JSONObject,
    onSaved: () -> Unit,
    db: FieldDatabase,
    notice: MutableState<String>,
    live: Boolean,
    ledger: Boolean,
    api: FieldApiClient,
    catalog: MutableState<JSONObject>,
    cachedAt: MutableLongState,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
) {
    // The database read runs on the IO dispatcher; true means a prepared request is held for review.
    val reconcilable = withContext(Dispatchers.IO) { isReconcilable(db, owner, row) }
    if (reconcilable) {
        // Reconciliation is keyed by the row's local id; the
        // message it returns becomes the visible notice.
        notice.value = SyncEngine(activity).reconcile(owner, row.id)
        onSaved()
        return
    }
    // A submit request fails here unless the record is in NEEDS_REVIEW. For example, submit=true
    // with state SYNCED throws, while submit=false in any state falls through to the reload.
    if (body.optBoolean("submit") && row.state != DeliveryState.NEEDS_REVIEW) {
        throw IllegalArgumentException(
            "This submission is awaiting its server result or has been submitted. Refresh to view its current status."
        )
    }
    // Not reconcilable: reload from the server and reopen the latest stored copy of the record.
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
        resolvedId(row),
    )
    // This read runs after the reload has finished. If loadFreshProposal returns null, the unsaved
    // row is used, so the form keeps the values the user entered.
    val current = withContext(Dispatchers.IO) { loadFreshProposal(db, owner, row) } ?: row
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
        JSONObject(current.payload),
        current,
    )
    // This path also reports success, so onSaved alone does not tell the caller whether the record
    // was stored or reopened.
    onSaved()
}

// The stored copy of the record as it stands now, or null when it is no longer stored.
private fun loadFreshProposal(db: FieldDatabase, owner: String, row: FieldRecord): FieldRecord? =
    db.records(owner, row.programme).firstOrNull { it.id == row.id }
