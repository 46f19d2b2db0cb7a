/*
 * Draws the SM planning and ledger workspace as one Compose column, driven by a downloaded catalog
 * JSON and by locally stored field records. In ledger mode it shows the payable, approved and paid
 * totals and the ledger entries. Otherwise it toggles between a proposal editor and a list of
 * proposals, with the `form` flag choosing which one appears. The editor works out which training
 * locations are still free from server proposals, local proposals and pending local locations,
 * then hands the chosen values to the save and submit helpers. All state lives in the caller's
 * `MutableState` holders, so every button changes shared state rather than local state.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.time.LocalDate
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

/**
 * The `ledger` flag picks ledger mode over planning mode, and `live` gates every network-backed
 * button, whatever the other state is.
 */
@Composable
private fun ColumnScope.SmPlanningWorkspaceContent(
    section: String,
    ledger: Boolean,
    live: Boolean,
    scope: CoroutineScope,
    activity: Activity,
    owner: String,
    catalog: MutableState<JSONObject>,
    api: FieldApiClient,
    db: FieldDatabase,
    programId: MutableIntState,
    proposals: List<FieldRecord>,
    records: List<FieldRecord>,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    proposalId: MutableIntState,
    baseRevision: MutableState<Int>,
    onSaved: () -> Unit,
    form: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    cachedAt: MutableLongState,
) {
    SectionTitle(section, if (ledger) "Your official SM billing and payment history" else "Plan training at your own eligible training locations")
    if (busy.value) LinearProgressIndicator(
        Modifier.fillMaxWidth(),
        color = orange,
    )
    if (notice.value.isNotBlank()) Notice(notice.value)
    if (!live) Notice("Sign in to your SM account to download ${if (ledger) "your ledger" else "programme and location options"}.")
    // Download is hidden while the editor is open, so the catalog cannot be replaced under a form
    // that is reading it.
    if (!form.value) FieldOutlinedButton(
        onClick = {
            downloadCatalog(live, ledger, activity, owner, api, catalog, db, cachedAt, notice, scope, busy)
        },
        enabled = live && !busy.value,
        shape = RoundedCornerShape(8.dp),
    ) { Text("Download") }
    val financialYear = catalog.value.optString("financialYear")
    if (financialYear.isNotBlank()) Text(
        "Financial year ${catalog.value.optString("financialYear")}",
        color = teal,
        fontSize = 12.sp,
    )

    if (ledger) {
        // A missing `totals` object becomes an empty one, so each figure falls back to the literal
        // "0" instead of failing.
        val totals = catalog.value.optJSONObject("totals") ?: JSONObject()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Payable ₹${totals.optString("payable", "0")}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("Approved ₹${totals.optString("approved", "0")}", fontSize = 12.sp)
            Text("Paid ₹${totals.optString("paid", "0")}", fontSize = 12.sp, color = smGreen)
        }
        rows(catalog.value, "entries").forEach { SmLedgerCard(it) }
        if (rows(catalog.value, "entries").isEmpty()) Text("No ledger entries downloaded.", fontSize = 13.sp)
    } else if (form.value) {
        PlanningChoice("Programme", rows(catalog.value, "programmes"), programId.intValue) {
            programId.intValue = it
        }
        // This prefers the copy of the edited record found in the current `proposals` list over
        // the snapshot held in `editing`, so later changes to that record are picked up.
        val currentLocal = proposals.firstOrNull { it.id == editing.value?.id } ?: editing.value
        // A server id of zero or below counts as "not yet synced", and the id falls back to the
        // selected remote proposal id.
        val currentProposalId = currentLocal?.resolvedId()?.takeIf { it > 0 } ?: proposalId.intValue
        // Every non-rejected server proposal except the one being edited claims its training
        // centre. The status check ignores case, so "rejected" also frees a location.
        val serverOccupied = rows(catalog.value, "proposals")
            .filter {
                it.optInt("id") != currentProposalId &&
                    !it.optString("status").equals("Rejected", true)
            }
            .map { it.optInt("trainingCentreId") }
            .toSet()
        val locallyOccupied = proposals
            .filter {
                // Because `&&` binds tighter than `||`, a local proposal claims its centre if it
                // is unsynced, or if it was acknowledged after the last download and is not the
                // current proposal. Synced records acknowledged before the download are left to
                // the server list.
                it.id != editing.value?.id &&
                    (it.state != DeliveryState.SYNCED ||
                        it.acknowledgedAt > cachedAt.longValue &&
                        it.resolvedId() != currentProposalId)
            }
            .map { JSONObject(it.payload).optInt("trainingCentreId") }
            .toSet()
        // A location already used by the proposal being edited stays selectable if it has no validation errors.
        val usable = rows(catalog.value, "locations").filter {
            // A location must be unclaimed by both sets. It must also either allow use or already
            // belong to the current proposal. If `validationErrors` is absent, the length
            // comparison sees null, so the location counts as not reusable.
            it.optInt("id") !in serverOccupied &&
                it.optInt("id") !in locallyOccupied &&
                (
                    it.optBoolean("canUse") ||
                        (
                            currentProposalId > 0 &&
                                it.optInt("usedByProposalId") == currentProposalId &&
                                it.optJSONArray("validationErrors")?.length() == 0
                        )
                    )
        }
        // Unsynced local locations are keyed by negative placeholder ids.
        val localLocations = records.filter {
            // Only protocol-1 location records that have no server id yet are offered as pending
            // locations.
            it.kind == RecordKind.LOCATION && it.syncProtocol == 1 && it.serverId.isBlank()
        }.associateBy { -(it.id.hashCode() ushr 1).coerceAtLeast(1) }
        // Pending locations are added after the usable server ones and are labelled so the user
        // can tell they have not synced. They are passed on as `localLocations` so the save path
        // can map a negative choice back to its record.
        val locationOptions = usable + localLocations.map { (id, record) ->
            JSONObject()
                .put("id", id)
                .put("title", JSONObject(record.payload).optString("venueName") + " · pending sync")
        }
        PlanningChoice("Program Location *", locationOptions, locationId.intValue) {
            locationId.intValue = it
        }
        // No match, for example when `proposalId` is 0 for a new proposal, shows the placeholder
        // text in the read-only field.
        val selectedProposal = rows(catalog.value, "proposals")
            .firstOrNull { it.optInt("id") == proposalId.intValue }
        OutlinedTextField(
            selectedProposal?.optString("title") ?: "Generated after first sync",
            { },
            Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("Proposal") },
        )
        // This checks only server-usable locations, so the hint still appears when pending local
        // locations are the only choices.
        if (usable.isEmpty()) Notice(
            "Create and complete an eligible training location first. Submitted or approved locations cannot be used for another proposal."
        )
        FieldOutlinedButton(
            onClick = { openDatePicker(dateFrom, activity) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
        ) { Text("Start date: ${dateFrom.value}") }
        SmEntryField(
            participants.value,
            { participants.value = it },
            "Expected participants",
            Icons.Outlined.Groups,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        val programme = rows(catalog.value, "programmes").firstOrNull { it.optInt("id") == programId.intValue }
        if (programme != null) {
            val endDate = runCatching {
                // The end date is the start date plus (classes − 1) days. Five classes end four
                // days after the start, and a missing count or one below 1 gives the start date
                // itself. If `dateFrom` does not parse as ISO, the result is null and the end date
                // is hidden.
                LocalDate.parse(dateFrom.value).plusDays(((programme.optInt("numberOfClasses", 1) - 1).coerceAtLeast(0)).toLong())
            }.getOrNull()
            if (endDate != null) Text("End date: $endDate", color = teal, fontSize = 13.sp)
            // This is only a hint. The gap is not checked here.
            if (programme.optBoolean("enforceSubmissionGap")) Text(
                "Start date must be later than the submission date plus ${programme.optInt("minDaysBeforeStart")} days.",
                fontSize = 12.sp,
            )
        }
        // Save and Submit pass exactly the same arguments and differ only in which helper they
        // call.
        FieldButton(
            onClick = {
                saveProposal(
                    catalog,
                    programId,
                    locationId,
                    locationOptions,
                    dateFrom,
                    participants,
                    db,
                    owner,
                    localLocations,
                    editing,
                    proposalId,
                    cachedAt,
                    baseRevision,
                    notice,
                    form,
                    onSaved,
                    activity,
                    scope,
                    busy,
                )
            },
            enabled = live && !busy.value,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = smYellow,
                contentColor = Color.Black,
            ),
        ) { Text("Save") }
        FieldButton(
            onClick = {
                submitProposal(
                    catalog,
                    programId,
                    locationId,
                    locationOptions,
                    dateFrom,
                    participants,
                    db,
                    owner,
                    localLocations,
                    editing,
                    proposalId,
                    cachedAt,
                    baseRevision,
                    notice,
                    form,
                    onSaved,
                    activity,
                    scope,
                    busy,
                )
            },
            enabled = live && !busy.value,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = smBlue),
        ) { Text("Submit") }
        // Cancel needs no connection, only that nothing is running.
        FieldOutlinedButton(
            onClick = {
                cancelEditing(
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
                )
            },
            enabled = !busy.value,
            shape = RoundedCornerShape(8.dp),
        ) { Text("Cancel") }
        // Close is the only editor control that is not disabled while `busy` is set.
        TextButton(
            onClick = { dismissEditor(form, editing) },
            shape = RoundedCornerShape(8.dp),
        ) { Text("Close") }
    }

    // The proposal list appears only in planning mode with the editor closed, the opposite
    // condition of the form branch above.
    if (!ledger && !form.value) {
        Text("My Program Proposals", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // A new proposal needs at least one downloaded programme to choose from.
        FieldButton(
            onClick = {
                openNewProposal(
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
                )
            },
            enabled = live && !busy.value && rows(catalog.value, "programmes").isNotEmpty(),
            shape = RoundedCornerShape(8.dp),
        ) { Text("New proposal") }
        // This uses the same rule as the location-claim check: unsynced records, or synced ones
        // newer than the last download. Older synced proposals are expected to come from the
        // server list below.
        proposals
            .filter { it.state != DeliveryState.SYNCED || it.acknowledgedAt > cachedAt.longValue }
            .forEach { record ->
                val payload = JSONObject(record.payload)
                // Local cards are coloured by the payload's `submit` flag and not by a server
                // status.
                PlanningCard(proposalColour(if (payload.optBoolean("submit")) "Submitted" else "Draft")) {
                    PlanningCardContent(
                        payload,
                        record,
                        scope,
                        db,
                        owner,
                        activity,
                        live,
                        ledger,
                        catalog,
                        api,
                        proposalId,
                        programId,
                        locationId,
                        dateFrom,
                        participants,
                        baseRevision,
                        editing,
                        form,
                        onSaved,
                        busy,
                        notice,
                        cachedAt,
                    )
                }
            }
        // Server proposals are always listed, after the local ones.
        rows(catalog.value, "proposals").forEach { proposal ->
            val status = proposal.optString("status")
            PlanningCard(proposalColour(status)) {
                PlanningCardRemote(
                    proposal,
                    scope,
                    proposals,
                    live,
                    ledger,
                    activity,
                    owner,
                    catalog,
                    api,
                    db,
                    proposalId,
                    programId,
                    locationId,
                    dateFrom,
                    participants,
                    baseRevision,
                    editing,
                    form,
                    busy,
                    cachedAt,
                    notice,
                )
            }
        }
        // This uses the unfiltered local list, so hidden synced records still keep this message
        // from showing.
        if (rows(catalog.value, "proposals").isEmpty() && proposals.isEmpty()) Text("No proposals downloaded yet.", fontSize = 13.sp)
    }
    // A `cachedAt` of 0 means nothing has been downloaded, so no timestamp is shown.
    if (cachedAt.longValue > 0) {
        Text(
            "Downloaded ${DateFormat.getDateTimeInstance().format(Date(cachedAt.longValue))}",
            color = teal,
            fontSize = 11.sp,
        )
    }
    // This leaves 70 dp of empty space after the last item in the column.
    Spacer(Modifier.height(70.dp))
}
