/*
 * Network responses are saved as snapshots keyed by owner and key, so that later offline reads,
 * slow-connection reads or failed requests can return them instead.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

// Loads a training workspace from the network, falling back to the local snapshot when offline,
// when the connection is marked slow and a snapshot exists, or when the request fails.
// cachedAt records when the returned data was stored.
internal suspend fun readWorkspace(
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    action: String,
    input: JSONObject,
    key: String
): JSONObject {
    // Because of short-circuiting, the snapshot lookup here runs only when
    // SlowConnection.useCache(owner) is true; when offline, no lookup is made here.
    if (!isOnline(activity) ||
        (SlowConnection.useCache(owner) && withContext(Dispatchers.IO) { db.snapshot(owner, key) } != null)
    ) {
        // The snapshot pair holds the stored JSON text first and its timestamp second.
        val cached = withContext(Dispatchers.IO) { db.snapshot(owner, key) }
            ?: error("Download this training while connected before using it offline.")
        cachedAt.longValue = cached.second
        return JSONObject(cached.first)
    }
    return try {
        val data = withContext(Dispatchers.IO) { api.request(programme, action, input) }
        // The snapshot is saved before returning, so a later offline call sees this response.
        withContext(Dispatchers.IO) { db.snapshot(owner, key, data.toString()) }
        cachedAt.longValue = System.currentTimeMillis()
        data
    } catch (e: Exception) {
        // Cancellation is rethrown so that a cancelled coroutine stops rather than falling back to
        // the cache.
        if (e is CancellationException) throw e
        SlowConnection.failed(owner, e)
        // With no snapshot, the original exception propagates unchanged.
        val cached = withContext(Dispatchers.IO) { db.snapshot(owner, key) } ?: throw e
        cachedAt.longValue = cached.second
        JSONObject(cached.first)
    }
}
