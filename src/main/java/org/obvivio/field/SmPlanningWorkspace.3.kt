/*
 * Fetches an SM ledger or proposals payload into Compose state, caching each success under an
 * owner-scoped key and, on any failure, restoring the last cached payload with its save time.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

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
    id: Int,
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
        val result = withContext(Dispatchers.IO) {
            api.request(Programme.SM, action, JSONObject().put("proposalId", id))
        }
        catalog.value = result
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
