/*
 * Fetches and stores each listed class in turn on the IO dispatcher, then reports how many were
 * handled through a Compose message state.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

suspend fun downloadClasses(
    classes: List<JSONObject>,
    api: FieldApiClient,
    programme: Programme,
    db: FieldDatabase,
    owner: String,
    message: MutableState<String>
) {
    var count = 0
    classes.forEach { row ->
        val id = number(row, "classId", "id")
        val data = withContext(Dispatchers.IO) { classDetailsData(api, programme, id, row) }
        // Storing waits for that class's fetch to finish. If either step throws, the loop stops:
        // earlier classes stay stored and the message is never updated.
        withContext(Dispatchers.IO) { snapshotClassData(db, owner, id, data) }
        count += 1
    }
    writeMessage(message, "Downloaded $count classes, participant lists and training forms for offline use.")
}
