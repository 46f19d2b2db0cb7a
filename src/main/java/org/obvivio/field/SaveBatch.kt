/*
 * Stores a batch action from the UI: the payload gets the batch's identity, the record is saved on
 * the IO dispatcher, and the callback, message reset and toast run only once that save returns.
 */
package org.obvivio.field

import android.app.Activity
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

suspend fun saveBatch(
    kind: RecordKind,
    payload: JSONObject,
    batch: JSONObject,
    onSaved: () -> Unit,
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    base: String,
    message: MutableState<String>
) {
    // Any other kind throws IllegalArgumentException before anything is changed or saved.
    require(
        kind == RecordKind.SET_EXTERNAL_BATCH_CODE ||
            kind == RecordKind.COMPLETE_BATCH
    )
    // The payload is changed in place, so the caller's object holds batchId and batchRef
    // afterwards.
    payload.put("batchId", number(batch, "batchId", "id"))
        .put("batchRef", btext(batch, "title"))
    withContext(Dispatchers.IO) {
        saveBatchRecord(
            db,
            owner,
            programme,
            kind,
            payload,
            base
        )
    }
    onSaved()
    message.value = ""
    Toast
        .makeText(
            activity,
            "Saved",
            Toast.LENGTH_SHORT
        )
        .show()
}
