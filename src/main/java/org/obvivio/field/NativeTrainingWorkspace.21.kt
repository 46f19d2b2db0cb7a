/*
 * Renders a reschedule form for one training class and builds the JSON used to preview and save
 * the change. The user picks one date, a scope, a reason id and remarks. The preview button sends
 * a plan body through the suspend preview callback and keeps the plan it returns. Any edit to the
 * form drops that plan, so the impact rows and the save button only appear for a plan that matches
 * the current inputs. The busy flag disables the reason picker, preview and save while the caller
 * is working.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Builds the request bodies for the reschedule preview and save calls.
private object NativeTrainingReschedulePolicy {
    /**
     * Both ends of the affected range get the same date, so a plan always covers a single day. The
     * null fields are sent as JSON null rather than left out.
     */
    fun planBody(
        trainingClassId: Int,
        date: String,
        reasonCode: String,
        reason: String,
        remarks: String,
        scope: String,
    ): JSONObject = JSONObject()
        .put("affectedDateFromDate", date)
        .put("affectedDateToDate", date)
        .put("reason", reason)
        .put(
            "rescheduleReason",
            JSONObject()
                .put("id", trainingClassId)
                .put("afterClassDevelopment", JSONObject.NULL)
                .put("reasonCode", reasonCode)
                .put("reason", reason)
                .put("labourLeaveScheme", JSONObject.NULL)
                .put("remarks", remarks),
        )
        .put("applyScope", scope)

    /**
     * Only the f2fProposal object is carried over from the preview plan, and only when the plan
     * has one. The date, reason and scope are written again from the form values.
     */
    fun saveBody(plan: JSONObject, date: String, reason: String, remarks: String, scope: String): JSONObject {
        val f2f = plan.optJSONObject("f2fProposal")
        val payload = if (f2f == null) JSONObject() else JSONObject().put("f2fProposal", f2f)
        return payload.put("affectedDateFromDate", date).put("affectedDateToDate", date).put("reason", reason)
            .put("applyScope", scope)
    }
}

@Composable
internal fun RescheduleEntry(detail: JSONObject, classId: Int, busy: Boolean, preview: suspend (JSONObject) -> JSONObject, save: (JSONObject) -> Unit) {
    // The form fields start over whenever another class is shown.
    var date by remember(classId) { mutableStateOf("") }
    var remaining by remember(classId) { mutableStateOf(false) }
    var reason by remember(classId) { mutableStateOf("") }
    var remarks by remember(classId) { mutableStateOf("") }
    var plan by remember(classId) { mutableStateOf<JSONObject?>(null) }
    // Loading and error are not keyed by class, so they carry over when another class is shown.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val reasons = detail.optJSONArray("rescheduleReasons") ?: JSONArray()

    Text("Reschedule classes", fontWeight = FontWeight.Bold)

    // Every input edit clears plan, which hides the impact rows and the save button until a new
    // preview runs.
    OutlinedTextField(
        date,
        { date = it; plan = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("New date (YYYY-MM-DD)") },
    )

    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(remaining, { remaining = it; plan = null })
        Text("Move remaining scheduled classes")
    }

    var expanded by remember { mutableStateOf(false) }
    Box {
        FieldOutlinedButton(
            { expanded = true },
            enabled = !busy,
        ) {
            Text(reason.ifBlank { "Select reason" })
        }

        DropdownMenu(expanded, { expanded = false }) {
            reasons.objectValues().forEach {
                // The label falls back from name to reasonName. Picking an item stores its id as
                // text, which the button then shows and which fills both reasonCode and reason in
                // the plan body.
                DropdownMenuItem(
                    text = { Text(it.stringAt("name", it.stringAt("reasonName"))) },
                    onClick = {
                        reason = it.intAt("id").toString()
                        expanded = false
                        plan = null
                    },
                )
            }
        }
    }

    OutlinedTextField(
        remarks,
        { remarks = it; plan = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Reason remarks") },
    )

    FieldOutlinedButton(
        {
            plan = null
            error = ""
            loading = true
            // The preview runs in the composition's coroutine scope. runCatching turns any thrown
            // failure into the error text, using a fixed message when the exception has none.
            scope.launch {
                runCatching {
                    // With the checkbox ticked the scope is MARK_SCHEDULED, otherwise THIS_DAY.
                    // The save body repeats the same choice.
                    preview(
                        NativeTrainingReschedulePolicy.planBody(
                            classId,
                            date,
                            reason,
                            reason,
                            remarks,
                            if (remaining) "MARK_SCHEDULED" else "THIS_DAY",
                        ),
                    )
                }
                    .onSuccess { plan = it }
                    .onFailure { error = it.message ?: "Reschedule preview failed." }
                // Cleared after either outcome, so the button becomes usable again.
                loading = false
            }
        },
        enabled = !busy && !loading,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp))
        } else {
            Text("Preview impact")
        }
    }

    if (error.isNotBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error)
    }

    val parsed = plan
    // Returning here skips the impact rows and the save button until a preview has succeeded for
    // the current inputs.
    if (parsed == null) {
        return
    }

    rows(parsed, "plan").forEach {
        Text(
            "Day ${it.optInt("day")}: ${label(it, "oldDate")} → ${label(it, "newDate")}",
            fontSize = 12.sp,
        )
    }

    // Save stays disabled while busy and whenever the plan lacks a true canSave, because
    // optBoolean reads a missing key as false.
    FieldButton(
        {
            save(
                NativeTrainingReschedulePolicy.saveBody(
                    parsed,
                    date,
                    reason,
                    remarks,
                    if (remaining) "MARK_SCHEDULED" else "THIS_DAY",
                ),
            )
        },
        enabled = !busy && parsed.optBoolean("canSave"),
    ) {
        Text("I Have Read This and the Above Rules, Continue")
    }
}
