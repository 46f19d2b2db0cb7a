package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

@Composable fun SmTrainingWorkspace(activity: Activity, gateway: ProgramGateway, db: FieldDatabase, owner: String) {
    var overview by remember { mutableStateOf(JSONObject()) }
    var message by remember { mutableStateOf("") }
    var selectedBatch by remember { mutableStateOf<JSONObject?>(null) }
    var financialYear by remember { mutableIntStateOf(0) }

    // Loads the SM overview from the gateway when online, falls back to the cached snapshot
    // otherwise, and then re-selects the current batch from the loaded overview.
    suspend fun refresh() {
        try {
            // Being offline throws here, which routes to the cached branch.
            check(isOnline(activity))
            overview = withContext(Dispatchers.IO) { gateway.overview(financialYear).also { db.snapshot(owner, "sm-overview-$financialYear", it.toString()) } }
        } catch (error: Exception) {
            // With no cache, the original failure is kept as the cause.
            val cache = withContext(Dispatchers.IO) {
                // Year 0 also falls back to the plain "sm-overview" key.
                db.snapshot(owner, "sm-overview-$financialYear")
                    ?: if (financialYear == 0) db.snapshot(owner, "sm-overview") else null
            } ?: throw IllegalStateException("Connect once to download assigned SM programmes.", error)
            overview = JSONObject(cache.first)
            message = "Downloaded programmes · ${dateLabel(cache.second)}"
        }
        // Swaps in the reloaded copy of the selected batch, matched by id; if that id is absent
        // from the new overview, the previous object stays selected.
        selectedBatch = selectedBatch?.let { rows(overview, "batches").firstOrNull { batch -> batch.optInt("id") == it.optInt("id") } } ?: selectedBatch
    }

}
