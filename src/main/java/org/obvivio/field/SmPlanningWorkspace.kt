/*
 * Builds the SM planning screen: it holds the form and edit state, loads the catalog in a
 * coroutine, and hands every state holder to SmPlanningWorkspaceContent, which reads and writes
 * them. The load reruns when owner, section, live mode, the newest proposal acknowledgement or the
 * form flag changes, and busy drives the overlay while it runs.
 */
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONObject
import java.util.concurrent.CancellationException
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.Programme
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
import androidx.compose.runtime.MutableIntState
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
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.ui.Alignment
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import android.app.DatePickerDialog
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import java.time.format.DateTimeFormatter

// Composable entry point of the SM planning workspace screen. It keeps the screen state, starts the
// background load when the form is closed or the catalog is still empty, and lays out the page.
@Composable
fun SmPlanningWorkspace(
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    live: Boolean,
    section: String,
    records: List<FieldRecord>,
    onSaved: () -> Unit,
) {
    val api = remember { FieldApiClient(activity, requestTimeoutMillis = 5000) }
    val scope = rememberCoroutineScope()
    val ledger = section == "SM Ledger"
    // Keyed on owner and section, so switching either starts from an empty catalog, which lets the
    // load run even with the form open.
    val catalog = remember(owner, section) { mutableStateOf(JSONObject()) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    BusyOverlay(busy.value)
    val cachedAt = remember { mutableLongStateOf(0L) }
    // Only the form flag resets on owner or section change; the other saved fields carry over.
    val form = rememberSaveable(owner, section) { mutableStateOf(false) }
    val proposalId = rememberSaveable { mutableIntStateOf(0) }
    val programId = rememberSaveable { mutableIntStateOf(0) }
    val locationId = rememberSaveable { mutableIntStateOf(0) }
    val dateFrom = rememberSaveable { mutableStateOf("") }
    val participants = rememberSaveable { mutableStateOf("") }
    val baseRevision = rememberSaveable { mutableStateOf("") }
    val editing = rememberSaveable(stateSaver = SmRecordSaver) { mutableStateOf<FieldRecord?>(null) }
    val proposals = records.filter { it.kind == RecordKind.PROGRAM_PROPOSAL }
    // Zero when there are no proposals; with acknowledgements 100 and 250 it is 250, and a newer
    // one restarts the load.
    val latestProposalAck = proposals.maxOfOrNull { it.acknowledgedAt } ?: 0L

    LaunchedEffect(owner, section, live, latestProposalAck, form.value) {
        // While the form is open, a catalog that already has entries is kept rather than reloaded.
        if (!live || (form.value && catalog.value.length() != 0)) return@LaunchedEffect
        busy.value = true
        try {
            loadSmPlanningWorkspace(live, ledger, activity, owner, api, catalog, db, cachedAt, notice)
        } catch (exception: CancellationException) {
            // Rethrown so cancellation on a key change is not shown as a notice.
            throw exception
        } catch (exception: Exception) {
            notice.value = exception.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
    BackHandler(form.value) { closeProposalEditor(form, editing) }
    // Changing the form flag discards state remembered inside this block, so the content starts
    // fresh.
    key(form.value) {
        PageColumn(ledger) {
        SmPlanningWorkspaceContent(
            section, ledger, live, scope, activity, owner, catalog, api, db, programId, proposals, records, locationId, dateFrom,
            participants, editing, proposalId, baseRevision, onSaved, form, busy, notice, cachedAt,
        )
        }
    }
}

/*
 * Keeps a planning workspace's state in remembered Compose state, so values survive recomposition
 * but reset when the composable leaves the composition. Catalog, notice, form flags and ids live
 * here, and work runs suspend blocks in the composition's coroutine scope, setting busy while they
 * run and turning failures into notice text.
 */
@Composable
fun SmPlanningWorkspace() {
    // Coroutines launched here are cancelled when the composable leaves the composition.
    val scope = rememberCoroutineScope()
    var catalog by remember { mutableStateOf(JSONObject()) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    var cachedAt by remember { mutableLongStateOf(0L) }
    var form by remember { mutableStateOf(false) }
    var proposalId by remember { mutableIntStateOf(0) }
    var programId by remember { mutableIntStateOf(0) }
    var locationId by remember { mutableIntStateOf(0) }
    var dateFrom by remember { mutableStateOf("") }
    var participants by remember { mutableStateOf("") }
    var baseRevision by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<FieldRecord?>(null) }

    // Runs the block with the busy flag set and reports failures as a notice.
    fun work(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            notice = ""
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops the coroutine instead of
                // showing its message as a notice.
                throw e
            } catch (e: Exception) {
                notice = e.message ?: "Unable to open this workspace."
            } finally {
                // Cleared in finally so busy returns to false after success, failure or
                // cancellation.
                busy = false
            }
        }
    }
}

// Positive server id if present, otherwise the proposal id stored in the payload.
fun resolvedId(row: FieldRecord): Int =
    row.serverId.toIntOrNull()?.takeIf { it > 0 } ?: JSONObject(row.payload).optInt("proposalId")
@JvmName("resolvedIdOf")
fun FieldRecord.resolvedId(): Int = resolvedId(this)

/*
 * Fetches an SM ledger or proposals payload into Compose state, caching each success under an
 * owner-scoped key and, on any failure, restoring the last cached payload with its save time.
 */
// Loads the planning workspace: fetches live data when online and otherwise falls back to the
// local snapshot.
internal suspend fun loadWorkspace(
    live: Boolean,
    ledger: Boolean,
    activity: Activity,
    owner: String,
    api: FieldApiClient,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
    id: Int = 0,
) {
    // Nothing is loaded, not even the cache, when live is false.
    if (!live) return
    val action = if (ledger) "ledger" else "proposals"
    // The key is sm-ledger or sm-proposals, so the two views are cached separately.
    val key = "sm-$action"
    try {
        // When offline or when SlowConnection.useCache(owner) holds, this throws so that control
        // reaches the cache fallback below.
        if (!isOnline(activity) || SlowConnection.useCache(owner))
            error("No internet connection.")
        catalog.value = withContext(Dispatchers.IO) {
            api.request(Programme.SM, action, JSONObject().put("proposalId", id))
        }
        withContext(Dispatchers.IO) { db.snapshot(owner, key, catalog.value.toString()) }
        cachedAt.longValue = System.currentTimeMillis()
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is never treated as a fetch failure.
        throw error
    } catch (error: Exception) {
        SlowConnection.failed(owner, error)
        // Reads the cached pair of JSON text and timestamp, and if there is no cached copy the
        // original error propagates.
        val snapshot = withContext(Dispatchers.IO) { db.snapshot(owner, key) }
            ?: throw error
        catalog.value = JSONObject(snapshot.first)
        cachedAt.longValue = snapshot.second
        notice.value = ""
    }
}

/*
 * Loads a proposal into the planning form and clears it again: populate fills the shared form
 * fields and the base revision from a server row or a saved record, refusing proposals the catalog
 * marks uneditable, and closeProposalEditor (below) hides the form and drops the edited record.
 */
// Fills the planning form from a server row, or from a locally saved record when one is given.
// The holders are read and written under the form's field names below.
internal fun populate(
    proposalIdState: MutableIntState, catalogState: MutableState<JSONObject>, programIdState: MutableIntState,
    locationIdState: MutableIntState, dateFromState: MutableState<String>, participantsState: MutableState<String>,
    baseRevisionState: MutableState<String>, noticeState: MutableState<String>, editingState: MutableState<FieldRecord?>,
    formState: MutableState<Boolean>, row: JSONObject, local: FieldRecord? = null,
) {
    var proposalId by proposalIdState
    val catalog by catalogState
    var programId by programIdState
    var locationId by locationIdState
    var dateFrom by dateFromState
    var participants by participantsState
    var baseRevision by baseRevisionState
    var notice by noticeState
    var editing by editingState
    var form by formState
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

/*
 * Draws the SM planning and ledger workspace as one Compose column, driven by a downloaded catalog
 * JSON and by locally stored field records. In ledger mode it shows the payable, approved and paid
 * totals and the ledger entries. Otherwise it toggles between a proposal editor and a list of
 * proposals, with the `form` flag choosing which one appears. The editor works out which training
 * locations are still free from server proposals, local proposals and pending local locations,
 * then hands the chosen values to the save and submit helpers. All state lives in the caller's
 * `MutableState` holders, so every button changes shared state rather than local state.
 */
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
    baseRevision: MutableState<String>,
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
            onRefreshClick(live, ledger, activity, owner, api, catalog, db, cachedAt, notice, scope, busy)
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
            onClick = { onDateFromPick(this, activity, dateFrom) },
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
                onSaveDraftClick(
                    locationOptions,
                    this,
                    onSaved,
                    activity,
                    catalog,
                    programId,
                    locationId,
                    dateFrom,
                    participants,
                    db,
                    owner,
                    localLocations,
                    editing,
                    proposalId,
                    cachedAt,
                    baseRevision,
                    form,
                    notice,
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
                onSubmitClick(
                    locationOptions,
                    this,
                    onSaved,
                    activity,
                    catalog,
                    programId,
                    locationId,
                    dateFrom,
                    participants,
                    db,
                    owner,
                    localLocations,
                    editing,
                    proposalId,
                    cachedAt,
                    baseRevision,
                    form,
                    notice,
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
                resetProposalForm(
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
            onClick = { closeProposalEditor(form, editing) },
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
                resetProposalForm(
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
                    SavedProposalCard(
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
                PlanningRow(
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

/*
 * Helpers for a proposal planning screen that share the Compose state holders passed into them.
 * resetProposalForm clears the form through populate, and closeProposalEditor
 * hides it. SavedProposalCard shows one stored proposal and hands all of the same holders to
 * saveSmPlanningProposal when its button is pressed.
 */
// Fills the planning form from an empty proposal.
private fun resetProposalForm(
    proposalId: MutableIntState,
    catalog: MutableState<JSONObject>,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    notice: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
) {
    // An empty JSONObject has no keys, so every value the populate call reads falls back to
    // however it treats absent keys.
    populate(proposalId, catalog, programId, locationId, dateFrom, participants, baseRevision, notice, editing, form, JSONObject())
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
    catalog: MutableState<JSONObject>,
    api: FieldApiClient,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    cachedAt: MutableLongState,
) {
    // optBoolean returns false for a missing key, so a body without "submit" shows "Draft".
    ProposalBadge(if (body.optBoolean("submit")) "Pending submission" else "Draft")
    // optString yields an empty string when "dateFrom" is absent, so the title then ends with "·
    // ".
    Text("Saved proposal · ${body.optString("dateFrom")}", fontWeight = FontWeight.Bold)
    Text(row.state.title, color = teal)
    if (!row.message.isBlank()) Text(row.message, fontSize = 12.sp)
    // The button is disabled while busy is true. A click runs saveSmPlanningProposal through
    // runWork, which receives scope, busy and notice.
    TextButton({ runWork(scope, busy, notice) { saveSmPlanningProposal(activity, owner, row, body, onSaved, db, notice, live, ledger, api, catalog, cachedAt, proposalId, programId, locationId, dateFrom, participants, baseRevision, editing, form) } }, enabled = !busy.value, shape = RoundedCornerShape(8.dp)) {
        // The same flag chooses the label, so "Draft" pairs with "Edit & submit draft".
        Icon(Icons.Outlined.Edit, null); Text(if (!body.optBoolean("submit")) " Edit & submit draft" else " Review submission")
    }
}

/*
 * Draws one saved proposal as a card body and lets editable rows open the edit flow. Each field
 * comes from the row's JSON through opt accessors, so absent keys show as defaults instead of
 * throwing. All form and sync state arrives as mutable holders owned by the caller, and the edit
 * action hands those same holders to onEditProposalClick. Because of this, whatever that call sets
 * is seen by the caller's form.
 */
/** Content of one saved proposal's card: status, title, programme, dates, head count and an edit action. */
@Composable
private fun ColumnScope.PlanningRow(
    row: JSONObject,
    scope: CoroutineScope,
    proposals: List<FieldRecord>,
    live: Boolean,
    ledger: Boolean,
    activity: Activity,
    owner: String,
    catalog: MutableState<JSONObject>,
    api: FieldApiClient,
    db: FieldDatabase,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    editing: MutableState<FieldRecord?>,
    form: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
) {
    // The status badge is placed first, above the title, and a missing status reaches
    // ProposalBadge as an empty string.
    val status = row.optString("status"); ProposalBadge(status)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.Assignment, null, tint = smBlue)
        // A row without a title still gets its icon row, with empty text.
        Text(row.optString("title"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    Text(row.optString("programme"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.DateRange, null, tint = smBlue)
        // The two dates are joined by a dash as they stand, so a row lacking both shows only " —
        // ".
        Text(
            row.optString("dateFrom") + " — " + row.optString("dateTo"),
            fontSize = 14.sp,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.Groups, null, tint = smBlue)
        // optInt yields 0 when the key is absent or not numeric, which renders as "0 expected
        // participants".
        Text(
            "${row.optInt("expectedParticipants")} expected participants",
            fontSize = 15.sp,
        )
    }
    // Only rows flagged `canEdit` offer the edit action; it is disabled while busy.
    if (row.optBoolean("canEdit")) {
        // The click lambda is cached so recompositions reuse one instance, and it is rebuilt only
        // when a listed key changes. cachedAt, notice and busy are captured but are not
        // keys.
        val onEdit = remember(
            scope, proposals, row, live, ledger, activity, owner, catalog,
            api, db, proposalId, programId, locationId, dateFrom, participants, baseRevision,
            editing, form,
        ) {
            {
                // Passes the whole proposals list along with this row, together with the live and
                // ledger flags.
                onEditProposalClick(
                    proposals, row, live, ledger, activity, owner, api, catalog,
                    db, cachedAt, notice, proposalId, programId, locationId, dateFrom,
                    participants, baseRevision, editing, form, scope, busy,
                )
            }
        }
        // Reading busy.value here recomposes the button whenever busy flips, so a second edit
        // cannot start while one is running.
        TextButton(
            onClick = onEdit,
            enabled = !busy.value,
            shape = RoundedCornerShape(8.dp),
        ) { Text("Edit") }
    }
}

/*
 * Loads one proposal row's fields into shared form state for editing, and draws a reusable planning
 * widget: a bordered card. onEditProposalClick does its loading
 * inside runWork, which is given the scope, busy and notice state.
 */
// Runs the proposal action for one row inside the shared busy/notice wrapper.
private fun onEditProposalClick(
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
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
// The edit runs inside runWork: loadProposalForEdit refuses a proposal with an unsynced change,
// reloads the workspace around it and fills the form from the fresh copy.
runWork(scope, busy, notice) {
loadProposalForEdit(proposals, row, live, ledger, activity, owner, api, catalog, db, cachedAt, notice,
proposalId, programId, locationId, dateFrom, participants, baseRevision, editing, form)
}
}

/**
 * Surface with 16dp rounded corners, a 1dp light border and 16dp inner padding, stacking children
 * 8dp apart; white unless colour is given.
 */
@Composable private fun PlanningCard(
    colour: Color = Color.White,
    content: @Composable ColumnScope.() -> Unit
) {
Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = colour,
    border = BorderStroke(1.dp, Color(0xFFE4EAF1)),
) { Column(
Modifier.padding(16.dp),
verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content
) }
}

/*
 * Builds two small Compose pieces for planning screens: a dropdown that picks one JSON row by its
 * integer id, and a rounded badge that shows a proposal's status. The dropdown keeps only its open
 * or closed state, reports the picked id through its callback and relies on the caller to store
 * that id and pass it back as selected. The badge maps the status, ignoring case, to a background
 * colour through proposalColour and to an icon, so the two mappings must list the same statuses.
 */
// Dropdown that picks one of the rows by its "id" and shows the chosen row's title.
@Composable
private fun PlanningChoice(
    title: String,
    rows: List<JSONObject>,
    selected: Int,
    choose: (Int) -> Unit,
) {
    // Remembered per call site, so each dropdown opens and closes on its own; both dismissal and a
    // pick reset it to closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = smBlue), shape = RoundedCornerShape(10.dp)) {
            // With no matching id, for example when selected is -1, the button shows "Select "
            // plus the title; optInt reads a missing id as 0.
            val name = rows.firstOrNull { it.optInt("id") == selected }?.optString("title") ?: "Select $title"
            Text(name)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            rows.forEach { row ->
                DropdownMenuItem(text = { Text(row.optString("title")) }, onClick = {
                    choose(row.optInt("id"))
                    expanded = false
                })
            }
        }
    }
}

/**
 * A status of "Approved" or "APPROVED" gets the same colour, and any unlisted or blank status gets
 * the final default.
 */
private fun proposalColour(status: String) =
    when (status.lowercase()) {
        "approved" -> Color(0xFFE6F4EC)
        "rejected", "returned" -> Color(0xFFFFEBE9)
        "submitted", "pending submission" -> Color(0xFFE8EFFF)
        else -> Color(0xFFFFF4DB)
    }

@Composable
private fun ProposalBadge(status: String) {
    Surface(shape = RoundedCornerShape(20.dp), color = proposalColour(status), border = BorderStroke(1.dp, smBlue.copy(alpha = .2f))) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Uses the same status groups as proposalColour, so a blank status shows EditNote,
            // which fits the "Draft" label.
            val icon = when (status.lowercase()) {
                "approved" -> Icons.Outlined.CheckCircle
                "rejected", "returned" -> Icons.Outlined.ErrorOutline
                "submitted", "pending submission" -> Icons.Outlined.Schedule
                else -> Icons.Outlined.EditNote
            }
            // No content description, because the text beside the icon already states the status.
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = smBlue)
            // A blank or whitespace-only status reads "Draft", while any other status is shown as
            // given, in its own casing.
            Text(status.ifBlank { "Draft" }, color = smBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Event handlers for a planning form: refreshing the catalog, editing programme, location, start
 * date and participant count, and saving the record as a draft or for submission. Every field
 * lives in a Compose state holder passed in by the caller and is read or written through its
 * value. Refresh and save both run through runWork together with the busy flag and
 * notice state. A save checks the fields, writes the record on the IO dispatcher, then closes the
 * form and clears the editing state.
 */
/**
 * The refresh runs loadSmPlanningWorkspace through runWork, the same path that saves
 * use.
 */
fun onRefreshClick(live: Boolean, ledger: Boolean, activity: Activity, owner: String, api: FieldApiClient, catalog: MutableState<JSONObject>, db: FieldDatabase, cachedAt: MutableLongState, notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) =
    runWork(scope, busy, notice) { loadSmPlanningWorkspace(live, ledger, activity, owner, api, catalog, db, cachedAt, notice) }

private fun onProgramIdChange(programId: MutableIntState, id: Int) { programId.intValue = id }
private fun onLocationIdChange(locationId: MutableIntState, id: Int) { locationId.intValue = id }
private fun onTextIgnored(text: String) = Unit

/**
 * An empty or unparsable stored date opens the picker on today's date instead.
 */
private fun onDateFromPick(pageColumn: ColumnScope, activity: Activity, dateFrom: MutableState<String>) {
    val current = runCatching { LocalDate.parse(dateFrom.value) }.getOrDefault(LocalDate.now())
    // DatePickerDialog counts months from zero, hence monthValue - 1 going in and m + 1 coming
    // out. Picking the third month gives m = 2, which is stored as month 3 in ISO form YYYY-MM-DD.
    DatePickerDialog(activity, { _, y, m, d -> dateFrom.value = LocalDate.of(y, m + 1, d).toString() }, current.year, current.monthValue - 1, current.dayOfMonth).show()
}
@Composable private fun RowScope.DateFromLabel(dateFrom: MutableState<String>) {
    // Shows the stored ISO date as dd-MM-yyyy, or "Select date" while it does not parse.
    Text("Date From *: ${runCatching { LocalDate.parse(dateFrom.value).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) }.getOrDefault("Select date")}")
}
/**
 * An edit is dropped whole, keeping the old value, if it has a non-digit or more than six
 * characters. An empty string passes, since all() is true on empty text, so the field can be
 * cleared. Six digits also keep the later toIntOrNull within Int range.
 */
private fun onParticipantsChange(participants: MutableState<String>, text: String) { if (text.length <= 6 && text.all(Char::isDigit)) participants.value = text }

private fun saveWorkspace(locationOptions: List<JSONObject>, pageColumn: ColumnScope, onSaved: () -> Unit,
    activity: Activity, catalog: MutableState<JSONObject>, programId: MutableIntState, locationId: MutableIntState,
    dateFrom: MutableState<String>, participants: MutableState<String>, db: FieldDatabase, owner: String,
    localLocations: Map<Int, FieldRecord>, editing: MutableState<FieldRecord?>, proposalId: MutableIntState,
    cachedAt: MutableLongState, baseRevision: MutableState<String>, form: MutableState<Boolean>,
    notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, submit: Boolean) {
    runWork(scope, busy, notice) {
        val programs = rows(catalog.value,"programmes"); val resolvedProgramId = programId.intValue; val resolvedLocationId = locationId.intValue
        // A failed require throws with its message and ends the block before anything is written.
        // A location id of 0 means none is chosen. Both ids must also appear in the current
        // options, so a selection that has since left the catalog is rejected.
        require(programs.any { it.optInt("id") == resolvedProgramId } && resolvedLocationId != 0 && locationOptions.any { it.optInt("id") == resolvedLocationId }) { "Select an eligible programme and location." }
        require(runCatching { LocalDate.parse(dateFrom.value) }.isSuccess) { "Enter the start date as YYYY-MM-DD." }
        // An empty, zero or non-numeric count is treated as missing.
        require((participants.value.toIntOrNull() ?: 0) > 0) { "Enter the expected participant count." }
        // saveSmProposal runs on the IO dispatcher, so the database write runs
        // off the main thread.
        withContext(Dispatchers.IO) { saveSmProposal(db, owner, localLocations, submit, editing, proposalId,
            cachedAt, locationId, baseRevision, programId, dateFrom, participants) }
        // These steps run only after the write returns without throwing. A failed save therefore
        // leaves the form open with its values kept.
        onSaved(); form.value = false; editing.value = null; notice.value = ""; Toast.makeText(activity,if(submit) "Saved for submission" else "Draft saved",Toast.LENGTH_SHORT).show()
    }
}

/**
 * Differs from onSaveDraftClick only in passing submit = true.
 */
private fun onSubmitClick(locationOptions: List<JSONObject>, pageColumn: ColumnScope, onSaved: () -> Unit,
    activity: Activity, catalog: MutableState<JSONObject>, programId: MutableIntState, locationId: MutableIntState,
    dateFrom: MutableState<String>, participants: MutableState<String>, db: FieldDatabase, owner: String,
    localLocations: Map<Int, FieldRecord>, editing: MutableState<FieldRecord?>, proposalId: MutableIntState,
    cachedAt: MutableLongState, baseRevision: MutableState<String>, form: MutableState<Boolean>,
    notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) =
    saveWorkspace(locationOptions, pageColumn, onSaved, activity, catalog, programId, locationId, dateFrom,
        participants, db, owner, localLocations, editing, proposalId, cachedAt, baseRevision, form, notice,
        scope, busy, true)

/**
 * Passes submit = false, so the record is kept as a draft.
 */
private fun onSaveDraftClick(locationOptions: List<JSONObject>, pageColumn: ColumnScope, onSaved: () -> Unit,
    activity: Activity, catalog: MutableState<JSONObject>, programId: MutableIntState, locationId: MutableIntState,
    dateFrom: MutableState<String>, participants: MutableState<String>, db: FieldDatabase, owner: String,
    localLocations: Map<Int, FieldRecord>, editing: MutableState<FieldRecord?>, proposalId: MutableIntState,
    cachedAt: MutableLongState, baseRevision: MutableState<String>, form: MutableState<Boolean>,
    notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) =
    saveWorkspace(locationOptions, pageColumn, onSaved, activity, catalog, programId, locationId, dateFrom,
        participants, db, owner, localLocations, editing, proposalId, cachedAt, baseRevision, form, notice,
        scope, busy, false)

// One downloaded ledger entry, each of its fields on a line of its own.
@Composable
private fun SmLedgerCard(entry: JSONObject) {
    PlanningCard {
        entry.keys().forEach { key -> Text("$key: ${entry.optString(key)}", fontSize = 13.sp) }
    }
}
