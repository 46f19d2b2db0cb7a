package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlinx.coroutines.launch
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

@Composable
fun ClassOperations(
    activity: Activity,
    initial: ClassSummary,
    live: Boolean,
    gateway: ProgramGateway,
    records: List<FieldRecord>,
    message: (String) -> Unit,
    onChanged: (ClassSummary) -> Unit,
    onDraft: () -> Unit
) {
    // Keyed on batch id and day, so opening another class or day starts from the new summary;
    // other changes to initial keep the local copy.
    var current by remember(initial.batchId, initial.day) { mutableStateOf(initial) }
    var fix by remember { mutableStateOf<Location?>(null) }
    var selfie by remember { mutableStateOf<Bitmap?>(null) }
    var busy by remember { mutableStateOf(false) }
    var verified by remember { mutableStateOf(false) }
    var remarks by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var camera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val scope = rememberCoroutineScope()
    // Kept for the life of this screen, not per batch; it is cleared only after a saved action.
    val signature = remember { SignaturePad(activity) }

    // Unsynced records whose payload points at the current batch by id, reference or title.
    val pendingForBatch =
        records.any { record ->
            record.state != DeliveryState.SYNCED &&
                runCatching {
                    /**
                     * A payload that fails to parse counts as not belonging to this batch instead
                     * of failing the whole check.
                     */
                    val payload =
                        JSONObject(
                            record.payload
                        )
                    /**
                     * A match on the numeric id, on batchRef equal to that id as text, or on
                     * batchRef equal to the title ignoring case and surrounding spaces is enough.
                     */
                    payload.optInt(
                        "batchId"
                    ) == current.batchId ||
                        payload.optString(
                            "batchRef"
                        ).trim() ==
                        current.batchId.toString() ||
                        payload.optString(
                            "batchRef"
                        ).trim().equals(current.title, ignoreCase = true)
                }.getOrDefault(
                    false
                )
        }

    val permission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Reads the granted state again rather than trusting the result map, so the flag
            // matches what the system reports now.
            camera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        }

    // Runs both from the launch effect and after a successful action; verified is set only after
    // the gateway returns.
    suspend fun refresh() {
        val updated = gateway.refreshBatchProgress(initial, current)
        current = updated
        verified = true
        onChanged(updated)
    }

    // Reruns when the batch, day or live flag changes; while offline nothing is fetched and a
    // failure keeps the current summary.
    LaunchedEffect(initial.batchId, initial.day, live) {
        if (live) {
            try {
                refresh()
            } catch (e: Exception) {
                message(e.message ?: "Connect to refresh current class permissions.")
            }
        }
    }

    PageColumn {
        // Progress divides by at least 1, so totalDays of 0 with 2 completed days gives 2.0 rather
        // than NaN.
        SectionCard(
            "Class details",
            body = {
                MetaText(
                    if (current.batchId == 0) "No active class batch is selected. Scan Scout QR from the scout app or type the exact Class Title to open it here."
                    else current.title
                )
                MetaText(
                    "Class day ${
                        current.completedDays
                    }/${current.totalDays}"
                )
                MetaText(
                    "Program location: ${classProgramLocationLabel(current)}"
                )
                MetaText(
                    "Service end: ${classServiceEnd(current)}"
                )
                MetaText(
                    current.lastFieldLocation.ifBlank {
                        "Latest field fix not loaded yet."
                    }
                )
                ProgressBar(
                    current.completedDays.toFloat() /
                        max(
                            1,
                            current.totalDays
                        )
                            .toFloat()
                )

                if (!live) {
                    MetaText(
                        "Waiting for the latest replicated class state. Reload or reconnect to see current locations."
                    )
                }

                OutlinedButton(
                    onClick = onDraft,
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        Text(
                            "Open current batch draft"
                        )
                    },
                    enabled =
                    current.batchId != 0
                )
            }
        )

        if (pendingForBatch) {
            SectionCard(
                "Queued work for this class",
                body = {
                    MetaText(
                        "Queued records for this class are still waiting to sync."
                    )
                }
            )
        }

    }

    // confirm holds the pending action name; blank means no dialog.
    if (confirm.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { confirm = "" },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        val action = confirm
                        confirm = ""
                        scope.launch {
                            // busy disables Confirm while the request runs; confirm is already
                            // cleared, so the dialog has closed.
                            busy = true
                            try {
                                gateway.submitClassAction(activity, action, current, fix, selfie, signature, remarks.trim())
                                // Captured fix, selfie, remarks and signature are dropped only
                                // after the submit returns, so a failed save keeps them.
                                fix = null
                                selfie = null
                                remarks = ""
                                signature.clear()
                                refresh()
                                message("$action saved.")
                            } catch (e: Exception) {
                                message(e.message ?: "Could not save $action.")
                            } finally {
                                // Resets on success and failure alike.
                                busy = false
                            }
                        }
                    }
                ) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = "" }) {
                    Text("Cancel")
                }
            },
            title = { Text(confirm) },
            text = { Text("$confirm for ${current.title}?") }
        )
    }
}
