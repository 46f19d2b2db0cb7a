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
    val api = remember { FieldApiClient(activity, timeoutMs = 5000) }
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
    val baseRevision = rememberSaveable { mutableStateOf(0) }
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
            load(live, ledger, activity, owner, api, catalog, db, cachedAt, notice)
        } catch (exception: CancellationException) {
            // Rethrown so cancellation on a key change is not shown as a notice.
            throw exception
        } catch (exception: Exception) {
            notice.value = exception.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
    BackHandler(form.value) { closeForm(form, editing) }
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
