/*
 * Helpers for a proposal planning screen that share the Compose state holders passed into them.
 * resetProposalForm clears the form through SmPlanningWorkspacePopulate, and closeProposalEditor
 * hides it. SavedProposalCard shows one stored proposal and hands all of the same holders to
 * submitProposalBlock when its button is pressed.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

// Fills the planning form from an empty proposal.
private fun resetProposalForm(
    proposalId: MutableIntState,
    catalog: MutableState<List<String>>,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<Int>,
    notice: MutableState<String?>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
) {
    // An empty JSONObject has no keys, so every value the populate call reads falls back to
    // however it treats absent keys.
    SmPlanningWorkspacePopulate(proposalId, catalog, programId, locationId, dateFrom, participants, baseRevision, notice, editing, form, JSONObject())
}

/**
 * Hides the form and clears the edited record in one step, so neither holder is left referring to
 * the closed session.
 */
private fun closeProposalEditor(form: MutableState<Boolean>, editing: MutableState<FieldRecord?>) {
    form.value = false
    editing.value = null
}


/**
 * The card keys both its badge and its button label off the body's "submit" flag.
 */
@Composable
private fun ColumnScope.SavedProposalCard(
    body: JSONObject,
    row: FieldRecord,
    scope: CoroutineScope,
    db: FieldDatabase,
    owner: String,
    activity: Activity,
    live: Boolean,
    ledger: Boolean,
    catalog: MutableState<List<String>>,
    api: FieldApiClient,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<Int>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    cachedAt: MutableLongState,
) {
    // optBoolean returns false for a missing key, so a body without "submit" shows "Draft".
    ProposalBadge(if (body.optBoolean("submit")) "Pending submission" else "Draft")
    // optString yields an empty string when "dateFrom" is absent, so the title then ends with "·
    // ".
    Text("Saved proposal · ${body.optString("dateFrom")}", fontWeight = FontWeight.Bold)
    Text(row.state.title, color = teal)
    if (!row.message.isBlank()) Text(row.message, fontSize = 12.sp)
    // The button is disabled while busy is true. A click runs submitProposalBlock through
    // SmPlanningWorkspaceWork, which receives scope, busy and notice.
    TextButton({ SmPlanningWorkspaceWork(scope, busy, notice) { submitProposalBlock(activity, owner, row, body, onSaved, db, notice, live, ledger, api, catalog, cachedAt, proposalId, programId, locationId, dateFrom, participants, baseRevision, editing, form) } }, enabled = !busy.value, shape = RoundedCornerShape(8.dp)) {
        // The same flag chooses the label, so "Draft" pairs with "Edit & submit draft".
        Icon(Icons.Outlined.Edit, null); Text(if (!body.optBoolean("submit")) " Edit & submit draft" else " Review submission")
    }
}
