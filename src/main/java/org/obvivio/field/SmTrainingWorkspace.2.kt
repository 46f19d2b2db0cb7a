package org.obvivio.field

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Read and write helpers for the workspace's observable state, plus a helper that runs a
// suspending block while tracking the busy flag and the message.
@Composable
private fun SmTrainingWorkspace(scope: CoroutineScope) {
    // Each state is remembered so it keeps its value across recompositions. All of them start
    // empty, null, zero or false.
    val overview = remember { mutableStateOf<JSONObject?>(null) }
    val batch = remember { mutableStateOf<JSONObject?>(null) }
    val current = remember { mutableStateOf<JSONObject?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val downloaded = remember { mutableLongStateOf(0L) }
    val page = remember { mutableStateOf("") }
    val financialYear = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    fun readOverview(): JSONObject? = overview.value

    fun writeOverview(value: JSONObject?) { overview.value = value }

    fun readBatch(): JSONObject? = batch.value

    fun writeBatch(batch: MutableState<JSONObject?>, value: JSONObject?) { batch.value = value }

    fun readCurrent(): JSONObject? = current.value
    fun writeCurrent(value: JSONObject?) { current.value = value }

    fun readDetail(): JSONObject? = detail.value
    fun writeDetail(value: JSONObject?) { detail.value = value }

    fun readDownloaded(): Long = downloaded.longValue
    fun writeDownloaded(value: Long) { downloaded.longValue = value }

    fun readPage(): String = page.value

    fun writePage(page: MutableState<String>, value: String) { page.value = value }

    fun readFinancialYear(financialYear: MutableIntState): Int {
        return financialYear.intValue
    }

    fun writeFinancialYear(financialYear: MutableIntState, value: Int) { financialYear.intValue = value }

    fun readBusy(): Boolean = busy.value
    fun writeBusy(value: Boolean) { busy.value = value }
    fun readMessage(): String = message.value
    fun writeMessage(value: String) { message.value = value }

    // Cancellation is passed on; any other exception becomes the shown message.
    fun work(block: suspend () -> Unit) {
        scope.launch {
            writeBusy(true)
            // The previous run's message is cleared before the new block starts.
            writeMessage("")
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An exception with no message clears the message, so that failure looks the same
                // as a successful run.
                writeMessage(error.message.orEmpty())
            } finally {
                // This runs on success, failure and cancellation alike, so the busy flag never
                // stays set after the block ends.
                writeBusy(false)
            }
        }
    }
}
