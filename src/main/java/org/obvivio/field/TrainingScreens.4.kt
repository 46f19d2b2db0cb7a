package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Selfie

@Composable
fun ClassOperations(
    gateway: ProgramGateway,
    participant: ParticipantSession,
    initial: ClassSummary,
    onChanged: (ClassSummary) -> Unit,
    message: (String) -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // Throws if the composition is hosted by a context that is not an Activity.
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    // Keyed on initial, so a new summary from the caller replaces any locally refreshed copy.
    var current by remember(initial) { mutableStateOf(initial) }
    var verified by remember { mutableStateOf(false) }
    var fix by remember { mutableStateOf<CaptureFix?>(null) }
    var selfie by remember { mutableStateOf<Selfie?>(null) }
    var busy by remember { mutableStateOf(false) }
    var remarks by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Read once when first composed; later changes arrive only through cameraLauncher.
    var camera by remember { mutableStateOf(activity.hasAppPermission(Manifest.permission.CAMERA)) }
    val locationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.any { it }) fix = activity.requestLocationFix().getOrNull()
        }
    val cameraLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Re-reads the real grant instead of the result map, so a denial or a dismissed dialog
            // leaves camera false.
            camera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        }

    suspend fun refresh() {
        // Reloads by initial's batch and day, never by current's, so the screen stays on the class
        // it was opened with.
        current = withContext(Dispatchers.IO) { gateway.details(initial.batchId, initial.day) }
        // Set only after a successful load; a failed load throws before this and leaves the flag
        // as it was.
        verified = true
        onChanged(current)
    }

    // Runs the block in the background while busy, reporting failures through message.
    fun runOperation(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                block()
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception carries no message.
                message(e.message ?: "Unable to complete the operation.")
            } finally {
                // Cleared in finally so a failed operation does not leave the shell busy.
                busy = false
            }
        }
    }

    Shell(
        participant = participant,
        busy = busy,
        onMessage = message,
        onLogout = onLogout,
    ) {
        Eyebrow("Current class")
        Title(current.name)
        Body(campDayLabel(current.day), color = Mist)
        PrimaryButton("Verify class details", { runOperation { refresh() } })

        if (verified) {
            Panel {
                Eyebrow("Verified details")
                Body("Batch ${current.batchId}\r\nDay ${campDayNumber(current.day)}\r\nStart ${current.startTime.ifBlank { "Not set" }}\r\nEnd ${current.endTime.ifBlank { "Not set" }}")
                Body(
                    if (current.venueLat != null && current.venueLng != null) {
                        "Verified Maps pin: ${current.venueLat.toCoordinate()}, ${current.venueLng.toCoordinate()}"
                    } else {
                        "Verified Maps pin: not set. Foundation will decide whether opening is allowed."
                    },
                    color = Marigold,
                )
            }
            SecondaryButton(
                label = "Open class from verified details",
                onClick = {
                    runOperation {
                        // The key joins SCHEMA, batch, day and action, e.g. batch B7 on day 3
                        // gives "<SCHEMA>:B7:3:OPEN_DAY", the same on every tap for that class and
                        // day.
                        gateway.action(current, fix, "OPEN_DAY", "$SCHEMA:${current.batchId}:${current.day}:OPEN_DAY")
                        // Reload so the mayOpen, mayAttend and mayClose flags gating the buttons
                        // come from the new server state.
                        refresh()
                    }
                },
                enabled = current.mayOpen,
            )
            if (!current.mayOpen) Body("Opening time has not started yet.", color = Mist)
        }

        AttendanceCard("Location", fix != null) {
            currentFix(activity, locationLauncher)
        }

        AttendanceCard(if (camera) "Selfie" else "Selfie - allow camera", selfie != null) {
            if (camera) {
                activity.captureSelfie().onSuccess { selfie = it }
                    .onFailure { message(it.message ?: "Unable to capture selfie.") }
            } else {
                cameraLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            }
        }

        Panel {
            TextField(
                value = remarks,
                onValueChange = { remarks = it },
                singleLine = true,
                label = { Text("Optional admin remark") },
                modifier = Modifier.fillMaxWidth(),
                colors = formColors(),
            )
            SecondaryButton("Mark me for today", {
                runOperation {
                    // fix and selfie are sent as they are, null if not yet captured.
                    gateway.action(current, fix, "MARK_ME", "$SCHEMA:${current.batchId}:${current.day}:MARK_ME", selfie, remarks)
                    refresh()
                }
            }, enabled = current.mayAttend)
        }

        Panel {
            Body(
                "Pause stops accepting responses. Complete only after roster and day performance are approved.",
                color = Mist,
            )
            TextField(
                value = confirm,
                onValueChange = { confirm = it },
                singleLine = true,
                label = { Text("Optional confirmation note") },
                modifier = Modifier.fillMaxWidth(),
                colors = formColors(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                SecondaryButton("Pause class", {
                    runOperation {
                        // Pause and Complete share the confirm note and the mayClose gate; they
                        // differ only in the action name.
                        gateway.action(current, fix, "PAUSE_DAY", "$SCHEMA:${current.batchId}:${current.day}:PAUSE_DAY", null, confirm)
                        refresh()
                    }
                }, Modifier.weight(1f), current.mayClose)
                PrimaryButton("Complete", {
                    runOperation {
                        gateway.action(current, fix, "CLOSE_DAY", "$SCHEMA:${current.batchId}:${current.day}:CLOSE_DAY", null, confirm)
                        refresh()
                    }
                }, Modifier.weight(1f), current.mayClose)
            }
        }
    }
}
