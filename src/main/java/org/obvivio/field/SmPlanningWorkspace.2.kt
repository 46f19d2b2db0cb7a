/*
 * Keeps a planning workspace's state in remembered Compose state, so values survive recomposition
 * but reset when the composable leaves the composition. Catalog, notice, form flags and ids live
 * here, and work runs suspend blocks in the composition's coroutine scope, setting busy while they
 * run and turning failures into notice text.
 */
package org.obvivio.field

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

@Composable
fun SmPlanningWorkspace() {
    // Coroutines launched here are cancelled when the composable leaves the composition.
    val scope = rememberCoroutineScope()
    var catalog by remember { mutableStateOf(JSONObject()) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    var cachedAt by remember { mutableLongStateOf(0L) }
    var form by remember { mutableStateOf(false) }
    var proposalId by remember { mutableIntStateOf(0) }
    var programId by remember { mutableIntStateOf(0) }
    var locationId by remember { mutableIntStateOf(0) }
    var dateFrom by remember { mutableStateOf("") }
    var participants by remember { mutableStateOf("") }
    var baseRevision by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<FieldRecord?>(null) }

    // Positive server id if present, otherwise the proposal id stored in the payload.
    fun resolvedId(row: FieldRecord): Int =
        row.serverId.toIntOrNull()?.takeIf { it > 0 } ?: JSONObject(row.payload).optInt("proposalId")

    // Runs the block with the busy flag set and reports failures as a notice.
    fun work(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            notice = ""
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops the coroutine instead of
                // showing its message as a notice.
                throw e
            } catch (e: Exception) {
                notice = e.message ?: "Unable to open this workspace."
            } finally {
                // Cleared in finally so busy returns to false after success, failure or
                // cancellation.
                busy = false
            }
        }
    }
}
