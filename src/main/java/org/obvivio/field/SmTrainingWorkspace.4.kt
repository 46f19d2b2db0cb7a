package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

@Composable
fun SmTrainingWorkspace(
    db: FieldDatabase,
    api: FieldApiClient,
    session: FieldSessionState,
    onChanged: () -> Unit,
) {
    val activity = LocalContext.current as Activity
    // Snapshots are kept per user type and id, falling back to "local" without a user.
    val owner = session.data.optJSONObject("user")?.let { "${it.optString("type")}:${it.optInt("id")}" } ?: "local"
    var currentClass by remember { mutableStateOf<JSONObject?>(null) }
    var classDetail by remember { mutableStateOf<JSONObject?>(null) }
    var downloadedAt by remember { mutableLongStateOf(0L) }
    val classDetails = remember { mutableStateMapOf<Int, JSONObject>() }

    // Loads one class's details, preferring a fresh copy from the network and falling back
    // to the stored copy when that fails.
    suspend fun load(row: JSONObject) {
        val id = row.getInt("classId")
        val key = "native-class-$id"
        val result = try {
            // When offline, check throws and jumps straight to the catch, so the stored copy is
            // used without trying the network.
            check(isOnline(activity))
            val fresh = withContext(Dispatchers.IO) {
                api.request(Programme.SM, "class_details", JSONObject().put("classId", id))
            }
            withContext(Dispatchers.IO) { db.snapshot(owner, key, fresh.toString()) }
            fresh to System.currentTimeMillis()
        } catch (error: Exception) {
            val cached = withContext(Dispatchers.IO) { db.snapshot(owner, key) }
            // With nothing stored, the failure's message is appended so the user also sees why the
            // download failed.
            if (cached == null) throw IllegalStateException("Download this class online before entering data offline. ${error.message ?: ""}")
            JSONObject(cached.first) to cached.second
        }
        // State changes only after a load succeeds, so a failed load leaves the previous class on
        // screen.
        currentClass = row; classDetail = result.first; classDetails[id] = result.first; downloadedAt = result.second
    }
}
