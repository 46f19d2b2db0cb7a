package org.obvivio.field

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Selfie

@Composable
private fun ClassOperations(
    current: MutableState<ClassSummary>,
    initial: ClassSummary,
    programId: String,
    batchId: String,
    gateway: ProgramGateway,
    onChanged: (ClassSummary) -> Unit,
    message: (String) -> Unit
) {
    // The composable must be hosted where LocalContext is an Activity, or this cast throws
    // ClassCastException.
    val scope = rememberCoroutineScope(); val activity = LocalContext.current as Activity
    val remarks = remember { mutableStateOf("") }
    val verified = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf("") }
    val selfie = remember { mutableStateOf<Selfie?>(null) }
    val fix = remember { mutableStateOf<String?>(null) }
    // Remembered so that recomposition keeps the same pad and the drawn signature; the AndroidView
    // factory hands back this instance.
    val signature = remember { SignaturePad(activity) }
    val busy = remember { mutableStateOf(false) }
    Section("Attendance and class operations") {
        Text("The site NIC team provides your assigned backup equipment. The server validates all timestamps, GPS and roster state.")
        PrimaryButton(if (verified.value) "Participant verified ✓" else "Verify participant identity", busy.value) {
            // Only sets the flag to true; this button never clears it.
            verified.value = true; message("Identity check recorded locally and will sync")
        }
        TextButton(onClick = { runOperation(scope, message, busy, attendanceOperation(activity, message, programId, batchId, current, remarks, verified, signature, gateway, onChanged, initial)) }) { Text("Save attendance offline") }
        // The label switches to "Update" once a fix has been stored, since fix stays null until
        // the first capture.
        OutlinedButton(onClick = { onFixClicked(activity, message, fix, scope, busy) }) { Text(if (fix.value == null) "Capture class validation GPS" else "Update class validation GPS") }
        SelfieCaptureDialog(onCaptured = { onSelfieTaken(selfie, it) })
        TextButton(onClick = { onStartClicked(confirm) }) { Text("Queue live class start") }
        Text("Participant signature"); AndroidView(factory = { createSignaturePad(signature, it) })
        OutlinedButton(onClick = { signature.clear() }) { Text("Clear signature") }
        OutlinedTextField(value = remarks.value, onValueChange = { onRemarksChanged(remarks, it) })
        Button(onClick = { onEndClicked(confirm) }) { endButtonLabel(current) }
        TextButton(onClick = { onCompleteClicked(confirm) }) { Text("Queue class completion") }
    }
    // An empty string means no dialog; "start", "end" and "complete" each open the same dialog,
    // and clearing the value dismisses it.
    if (confirm.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { onConfirmCleared(confirm) },
            title = { ConfirmTitle(confirm) },
            text = { ConfirmDescription(confirm, current) },
            confirmButton = { ConfirmButton(scope, message, activity, signature, gateway, current, initial, onChanged, confirm, fix, verified, selfie, remarks, busy) },
            dismissButton = { ClearConfirmButton(confirm) }
        )
    }
}

private fun onRemarksChanged(remarks: MutableState<String>, text: String) {
    remarks.value = text
}

// The pad instance is created once and reused by the view factory.
private fun createSignaturePad(signature: SignaturePad, context: Context): SignaturePad = signature

private fun onSelfieTaken(selfie: MutableState<Selfie?>, taken: Selfie) {
    selfie.value = taken
}

private fun onFixClicked(
    activity: Activity,
    message: (String) -> Unit,
    fix: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    runOperation(scope, message, busy, fixOperation(activity, message, fix))
}

private fun onStartClicked(confirm: MutableState<String>) {
    confirm.value = "start"
}

private fun onEndClicked(confirm: MutableState<String>) {
    confirm.value = "end"
}

@Composable
private fun RowScope.endButtonLabel(current: MutableState<ClassSummary>) {
    // Both labels queue the same "end" action; only the wording changes with twoStageClosure.
    Text(if (current.value.twoStageClosure) "Close Class at Venue" else "End Class")
}

private fun onCompleteClicked(confirm: MutableState<String>) {
    confirm.value = "complete"
}

/**
 * Dismissing by tapping outside discards the pending action without running it.
 */
private fun onConfirmCleared(confirm: MutableState<String>) {
    confirm.value = ""
}

@Composable
private fun ConfirmTitle(confirm: MutableState<String>) {
    // Shows the raw action key, for example "Confirm start?".
    Text("Confirm ${confirm.value}?")
}

@Composable
private fun ConfirmDescription(confirm: MutableState<String>, current: MutableState<ClassSummary>) {
    // Reads the current summary, so batch and class reflect any update made since the screen
    // opened.
    Text("This submits a live ${confirm.value} operation for batch ${current.value.batchId}, class ${current.value.day}. The server remains authoritative.")
}

@Composable
private fun ConfirmButton(
    scope: CoroutineScope,
    message: (String) -> Unit,
    activity: Activity,
    signature: SignaturePad,
    gateway: ProgramGateway,
    current: MutableState<ClassSummary>,
    initial: ClassSummary,
    onChanged: (ClassSummary) -> Unit,
    confirm: MutableState<String>,
    fix: MutableState<String?>,
    verified: MutableState<Boolean>,
    selfie: MutableState<Selfie?>,
    remarks: MutableState<String>,
    busy: MutableState<Boolean>
) {
    TextButton(onClick = {
        confirmAction(confirm, activity, signature, message, fix, verified, gateway, current, selfie, remarks, onChanged, initial, scope, busy)
    }) { Text("Confirm") }
}

private fun confirmAction(
    confirm: MutableState<String>,
    activity: Activity,
    signature: SignaturePad,
    message: (String) -> Unit,
    fix: MutableState<String?>,
    verified: MutableState<Boolean>,
    gateway: ProgramGateway,
    current: MutableState<ClassSummary>,
    selfie: MutableState<Selfie?>,
    remarks: MutableState<String>,
    onChanged: (ClassSummary) -> Unit,
    initial: ClassSummary,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    // Read the action before clearing it, because clearing the state closes the dialog and the
    // chosen action would otherwise be lost.
    val action = confirm.value
    confirm.value = ""
    runOperation(scope, message, busy, confirmOperation(activity, action, signature, message, fix, verified, gateway, current, selfie, remarks, onChanged, initial))
}

@Composable
private fun ClearConfirmButton(confirm: MutableState<String>) {
    TextButton(onClick = { onCancelClicked(confirm) }) { Text("Cancel") }
}

/**
 * Same effect as dismissing: the action is dropped and nothing is submitted.
 */
private fun onCancelClicked(confirm: MutableState<String>) {
    confirm.value = ""
}
