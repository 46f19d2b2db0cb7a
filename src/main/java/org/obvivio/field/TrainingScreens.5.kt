package org.obvivio.field

import android.Manifest
import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Selfie

/**
 * Class screen body: the start, end and complete actions stay disabled until a status check has
 * set verified, and while an operation is busy or the class is paidLocked.
 */
@Composable
private fun ColumnScope.classOperationsContent(
    scope: CoroutineScope,
    message: (String) -> Unit,
    busy: MutableState<Boolean>,
    verified: MutableState<Boolean>,
    fix: MutableState<CaptureFix?>,
    camera: MutableState<Boolean>,
    selfie: MutableState<Selfie?>,
    confirm: MutableState<String?>,
    remarks: MutableState<String>,
    signature: SignaturePad,
    live: Boolean,
    onDraft: () -> Unit,
    gateway: ProgramGateway,
    initial: ClassSummary,
    onChanged: (ClassSummary) -> Unit,
    current: MutableState<ClassSummary>,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    activity: Activity,
    pendingForBatch: Boolean,
) {
    SectionTitle("Class ${current.value.day}", current.value.title)
    Text("${current.value.status} · ${current.value.venue}", color = teal)
    if (current.value.hint.isNotBlank()) {
        Notice(current.value.hint)
    }
    // Review mode offers no server operations, only the way back to the draft.
    if (!live) {
        Notice("Review class. No server operation will be performed.")
        Button(onClick = onDraft) { Text("Record offline class without resources") }
        // Returning early hides every server action below, including the status check.
        return
    }
    OutlinedButton(
        enabled = !busy.value,
        onClick = {
            runOperation(scope, message, busy) {
                // The refreshed summary replaces current before verified is set, so the actions
                // are enabled only against the state the gateway just returned.
                val refreshed = gateway.refreshClass(initial)
                current.value = refreshed
                verified.value = true
                onChanged(refreshed)
            }
        },
    ) { Text("Check class status") }
    Notice("Connect to the internet and capture your current location to start or close this class.")
    OutlinedButton(
        onClick = {
            permission.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA,
                ),
            )
        },
    ) { Text("Grant location and take-photo access") }
    Button(enabled = !busy.value, onClick = { captureFix(activity, message, fix, scope, busy) }) {
        Text("Capture my current location")
    }
    fix.value?.let {
        // Five decimals with truncated accuracy, e.g. 12.3456789, 77.1234561, 7.9 m shows as
        // "12.34568, 77.12346 · ±7 m".
        Text(
            "%.5f".format(it.latitude) +
                ", " +
                "%.5f".format(it.longitude) +
                " · ±" +
                it.accuracy.toInt() +
                " m",
            color = teal,
            fontSize = 12.sp,
        )
    }
    // The selfie capture appears only after camera is true, and only for classes that can start
    // and require a selfie.
    if (current.value.canStart && current.value.selfieRequired && camera.value) {
        CaptureSelfie(current.value.faceCount) { storeSelfie(selfie, it) }
    }
    if (current.value.canStart) {
        // When a selfie is required, start stays disabled until one has been stored.
        Button(
            enabled = verified.value && !busy.value && !current.value.paidLocked && (!current.value.selfieRequired || selfie.value != null),
            onClick = { confirmStart(confirm) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Confirm and start") }
    }
    if (current.value.canEnd) {
        Text("Closure signature", fontWeight = FontWeight.SemiBold)
        AndroidView(
            factory = { createSignaturePad(signature, it) },
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .border(1.dp, teal, RoundedCornerShape(12.dp)),
        )
        TextButton(onClick = { clearSignature(signature) }) { Text("Clear signature") }
        OutlinedTextField(
            remarks.value,
            { updateRemarks(remarks, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Remarks") },
        )
        // recoverableEnd changes only the label; both labels lead to confirmClosure.
        Button(
            enabled = verified.value && !busy.value && !current.value.paidLocked,
            onClick = { confirmClosure(confirm) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (current.value.recoverableEnd) "Confirm synced durable close" else "Confirm and end") }
    }
    if (current.value.canComplete) {
        if (current.value.completionBlocker.isNotBlank()) {
            Notice(current.value.completionBlocker)
        }
        // pendingForBatch blocks completion until locally saved records for the batch are
        // resolved, and the note below explains why the button is disabled.
        OutlinedButton(
            enabled = verified.value && !busy.value && !current.value.paidLocked && !pendingForBatch,
            onClick = { confirmCompletion(confirm) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Mark as completed") }
        if (pendingForBatch) {
            Text(
                "Resolve locally saved records for this batch before final completion.",
                color = teal,
                fontSize = 12.sp,
            )
        }
    }
    // The offline draft path stays available in live mode whatever the class state or busy flag.
    OutlinedButton(
        onClick = onDraft,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Record offline class without resources") }
}
