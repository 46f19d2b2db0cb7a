package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

private fun onBack(page: MutableState<String>) = back(page)

private fun onYearSelected(financialYear: MutableIntState, activity: Activity, gateway: ProgramGateway, db: FieldDatabase, owner: String, overview: MutableState<JSONObject?>, message: MutableState<String>, batch: MutableState<JSONObject?>, scope: CoroutineScope, busy: MutableState<Boolean>, year: Int) {
    // The year is stored before the fetch, so the block reads the new value; the cached overview
    // is keyed per year, such as "overview:2024".
    setFinancialYear(financialYear, year)
    work(scope, busy, message) {
        val next = gateway.overview(financialYear.intValue)
        FieldDatabase.saveSmCache(db, owner, "overview:${financialYear.intValue}", next)
        overview.value = next
        message.value = ""
        // Preselects the first batch not marked Cancelled; this is null when every batch is
        // cancelled or the "batches" array is missing.
        batch.value = next.optJSONArray("batches")?.objects?.firstOrNull { it.optString("status") != "Cancelled" }
    }
}

private fun onBatchSelected(batch: MutableState<JSONObject?>, overview: MutableState<JSONObject?>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, downloaded: MutableLongState, message: MutableState<String>, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, b: JSONObject) {
    work(scope, busy, message) {
        // The batch is stored before the class lookup, so it stays selected even if no class is
        // found or loading fails.
        batch.value = b
        // Requires an overview to be loaded already; a null overview throws before any class is
        // loaded.
        val rows = overview.value!!.optJSONArray("classes")?.objects.orEmpty().filter {
            it.optJSONObject("batch")?.optString("id") == b.optString("id")
        }
        // Class preference is running, closed or entries pending first, then completed, then any
        // class of the batch. A batch with no classes fails with "No classes assigned."
        val active = rows.firstOrNull {
            it.optString("status") in listOf("Running", "Closed", "Entries pending")
        }
        val row =
            active ?: rows.firstOrNull { it.optString("status") == "Completed" }
                ?: rows.firstOrNull()
                ?: throw IllegalStateException("No classes assigned.")
        load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
        // Only a batch with a running, closed or pending class opens the control page; a batch
        // with only completed or other classes opens the session page.
        setPage(page, if (active == null) "session" else "control")
    }
}

private fun onRowSelected(overview: MutableState<JSONObject?>, batch: MutableState<JSONObject?>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, row: JSONObject) {
    work(scope, busy, message) {
        // The class loads before the batch and page change, so a throw from load leaves both as
        // they were.
        load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
        // Reads the overview with a non-null assertion, so it must already be loaded.
        setBatch(batch, row.optJSONObject("batch"), overview.value!!)
        setPage(page, "control")
    }
}

private fun onLocationClicked(page: MutableState<String>) = setPage(page, "location")

// Loads the first running, closed or pending class (or else the first class) and opens its participants.
private fun participants(rows: List<JSONObject>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) {
    work(scope, busy, message) {
        // Unlike batch selection, a completed class gets no priority over other statuses.
        val row = rows.firstOrNull {
            it.optString("status") in listOf("Running", "Closed", "Entries pending")
        } ?: rows.firstOrNull() ?: throw IllegalStateException("No classes assigned.")
        load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
        setPage(page, "participants")
    }
}

private fun onParticipantsClicked(rows: List<JSONObject>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) = participants(rows, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message)

private fun onParticipantsOpened(rows: List<JSONObject>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) = participants(rows, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message)

private fun onClassesClicked(page: MutableState<String>) = setPage(page, "classes")

/**
 * Only classes with a non-blank dtnbClassId qualify, and the first one wins. The page is not
 * changed here.
 */
private fun onClassesSelected(activity: Activity, rows: List<JSONObject>, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, downloaded: MutableLongState, message: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) = work(scope, busy, message) {
    val row = rows.firstOrNull { it.optString("dtnbClassId").isNotBlank() }
        ?: throw IllegalStateException("Completion requires a class linked to dtNB.")
    load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
}

@Composable
private fun ColumnScope.venueAddress(venue: JSONObject) {
    // Fields show in this fixed order, and blank ones are left out.
    listOf("address", "district", "state", "geolocation").filter { venue.optString(it).isNotBlank() }.forEach { Text(venue.optString(it)) }
}

@Composable
private fun ColumnScope.completionSection(rows: List<JSONObject>, completion: JSONObject?, current: MutableState<JSONObject?>, busy: MutableState<Boolean>, page: MutableState<String>) {
    Text("Batch completion", fontWeight = FontWeight.Bold)
    Text(
        rows.firstOrNull { it.optString("completionBlocker").isNotBlank() }?.optString("completionBlocker") ?: "Complete the required class steps before final completion.",
    )
    Button(
        onClick = remember(current, completion) {
            {
                setCurrent(current, completion)
                setPage(page, "control")
            }
        },
        enabled = completion != null && !isBusy(busy),
        shape = RoundedCornerShape(8.dp),
    ) {
        Text("View completion checklist")
    }
}
