/*
 * Holds the state handlers and suspend work behind a training workspace: choosing, opening and
 * closing batches, switching the class filter and section, opening classes, saving records and
 * refreshing the batch catalog. All screen state lives in Compose MutableState holders passed in
 * by the caller, so each handler just writes new values and the UI recomposes. Handlers that reach
 * the database or API wrap a matching suspend block in work with the shared scope, busy flag and
 * message. Those blocks write to the local FieldDatabase first, then push the result back into the
 * state holders.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

// Picking a batch starts it fresh: no class selected, overview section, all classes shown.
fun selectBatch(
    batch: JSONObject,
    selectedBatch: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    detail: MutableState<JSONObject>,
    section: MutableState<String>,
    classFilter: MutableState<String>,
    gps: MutableState<CaptureFix?>,
    message: MutableState<String>
) {
    selectedBatch.value = batch
    selected.value = null
    detail.value = JSONObject()
    section.value = "Overview"
    classFilter.value = "All"
    // Clearing the fix keeps a location captured for an earlier class from being saved under the
    // new batch.
    gps.value = null
    message.value = ""
}

// Changing the class filter drops the open class and its detail.
fun selectClassFilter(
    filter: String,
    classFilter: MutableState<String>,
    selected: MutableState<JSONObject?>,
    detail: MutableState<JSONObject>,
    section: MutableState<String>,
    gps: MutableState<CaptureFix?>,
    message: MutableState<String>
) {
    classFilter.value = filter
    selected.value = null
    detail.value = JSONObject()
    section.value = "Overview"
    gps.value = null
    message.value = ""
}

/**
 * Runs the catalog reload through work so the busy flag and message are shared with every other
 * long-running handler here.
 */
fun refreshCatalog(
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    catalog: MutableState<JSONObject>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    work(scope, busy, message) { loadCatalog(activity, owner, db, cachedAt, api, programme, catalog) }
}

fun showOverview(section: MutableState<String>) {
    section.value = "Overview"
}

/**
 * The lambda only calls saveBatch, so onSaved fires only after the record has been stored
 * and the message set.
 */
fun saveRecord(
    batch: JSONObject,
    onSaved: () -> Unit,
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: RecordKind,
    payload: JSONObject,
    base: String
) {
    work(scope, busy, message) {
        saveBatch(kind, payload, batch, onSaved, activity, db, owner, programme, base, message)
    }
}

// Opening a batch resumes the draft's section when there is a draft.
fun openBatch(
    batch: JSONObject,
    draft: FieldRecord?,
    initialSection: String,
    selectedBatch: MutableState<JSONObject?>,
    classFilter: MutableState<String>,
    section: MutableState<String>
) {
    // Unlike selectBatch, this leaves the selected class, detail, fix and message as they were.
    selectedBatch.value = batch
    classFilter.value = "All"
    // With no draft the batch always opens on Overview; with a draft the caller's initialSection
    // is shown instead.
    section.value = if (draft == null) "Overview" else initialSection
}

/**
 * Changes only the batch, so the filter, section and any open class carry over.
 */
fun pickBatch(batch: JSONObject, selectedBatch: MutableState<JSONObject?>) {
    selectedBatch.value = batch
}

@Composable
fun batchSummary(batch: JSONObject, allClasses: List<JSONObject>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(batch.label("title", "batchName"), fontWeight = FontWeight.Bold)
        Text(batch.label("status") + " \u00b7 " + batch.label("venue"), color = teal, fontSize = 12.sp)
        // The count includes only entries in allClasses whose batchId equals this batch's number,
        // so classes of other batches are left out.
        Text("${allClasses.count { it.optInt("batchId") == batch.number("id", "batchId") }} classes", fontSize = 12.sp)
    }
}

fun closeBatch(selectedBatch: MutableState<JSONObject?>) {
    selectedBatch.value = null
}

fun showBatchSettings(section: MutableState<String>) {
    section.value = "Batch settings"
}

fun submitClasses(
    classes: List<JSONObject>,
    api: FieldApiClient,
    programme: Programme,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    work(scope, busy, message) { downloadClasses(classes, api, programme, db, owner, message) }
}

/**
 * Carries the draft, initialSection and section on to openClassWithSection, which openClassRow does not.
 */
fun openClass(
    row: JSONObject,
    draft: FieldRecord?,
    initialSection: String,
    classNavigation: Boolean,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject>,
    selected: MutableState<JSONObject?>,
    gps: MutableState<CaptureFix?>,
    catalog: MutableState<JSONObject>,
    section: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    work(scope, busy, message) {
        openClassWithSection(
            row, draft, initialSection, classNavigation, activity, owner, db, cachedAt, api, programme,
            detail, selected, gps, catalog, section
        )
    }
}

/**
 * The same as openClass but without draft or section handling, for opening a class straight from
 * its row.
 */
fun openClassRow(
    row: JSONObject,
    classNavigation: Boolean,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject>,
    selected: MutableState<JSONObject?>,
    gps: MutableState<CaptureFix?>,
    catalog: MutableState<JSONObject>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    work(scope, busy, message) {
        openClass(
            row, classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog
        )
    }
}

/**
 * Returns a string, not a number: updatedAt, else createdAt, with a space swapped for T, else the
 * fixed epoch string. The descending sort therefore compares these strings character by character.
 */
fun JSONObject.updatedMillis() = optString("updatedAt").ifBlank { optString("createdAt") }.replace(" ", "T").ifBlank { "1970-01-01T00:00:00Z" }
