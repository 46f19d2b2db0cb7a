/*
 * Fetches a signed attendance sheet's bytes on the IO dispatcher into Compose state, or reports an
 * error message. The attachment comes from the row, else from a FieldDatabase snapshot keyed by
 * the source path's hash, else from a FieldApiClient download saved to FieldAttachmentStore and
 * recorded as that snapshot for later loads.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal class AttendanceSheetLoad(
    private val errorState: MutableState<String>,
    private val activity: Activity,
    private val row: JSONObject,
    private val db: FieldDatabase,
    private val owner: String,
    private val programme: Programme,
    private val bytesState: MutableState<ByteArray?>
) {
    suspend operator fun invoke() {
        // Clears any message from an earlier attempt; bytesState keeps its old value if this
        // attempt fails.
        errorState.value = ""
        try {
            bytesState.value = withContext(Dispatchers.IO) {
                val store = FieldAttachmentStore(activity)
                // A blank previewPath falls back to path, and the chosen value feeds both the
                // cache key and the download.
                val sourcePath = row.btext("previewPath").ifBlank { row.btext("path") }
                // Cache key derived from the SHA-256 of the sheet's source path
                val digest =
                    MessageDigest.getInstance("SHA-256")
                        .digest(sourcePath.toByteArray(Charsets.UTF_8))
                // Each of the 32 digest bytes becomes two lowercase hex digits, giving a
                // 64-character suffix.
                val key = "attendance-sheet-${digest.joinToString("") { "%02x".format(it) }}"
                val attachment =
                    row.optJSONArray("attachments")?.optJSONObject(0)
                        ?: db.snapshot(owner, key)?.let { JSONObject(it.first) } ?: run {
                            val saved =
                                store.save(
                                    ByteArrayInputStream(
                                        FieldApiClient(activity)
                                            .image(programme, sourcePath, 20 * 1024 * 1024)
                                    ),
                                    "SignedAttendance",
                                    "application/octet-stream",
                                    "attendance-sheet"
                                )
                            // Records saved's string form under the key, and the lookup above
                            // parses it back with JSONObject on later loads.
                            db.snapshot(owner, key, saved.toString())
                            saved
                        }
                store.open(attachment).use { it.readBytes() }
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as an error.
            throw error
        } catch (error: Exception) {
            errorState.value = error.message ?: "Unable to open attendance sheet."
        }
    }
}
