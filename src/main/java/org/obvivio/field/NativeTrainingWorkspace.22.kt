/*
 * Keeps the reschedule form's inputs in separate MutableState slots and routes every read and
 * write through small accessors. Changing the date, the remaining flag, the reason or the remarks
 * clears the cached plan, so a plan only matches the inputs it was previewed with. Preview builds
 * a JSON request from the slots in a coroutine, stores the returned plan and sets loading and
 * error around the call. Submit adds the approved plan to the same request, passes it to save and
 * then clears the plan.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Helpers of the reschedule form: reads and writes of its state slots, the reason menu,
// the preview and submit paths.
private fun rescheduleDate(date: MutableState<String>) = date.value
private fun MutableState<String>.date(value: String) { this.value = value }
private fun rescheduleRemaining(remaining: MutableState<Boolean>) = remaining.value
private fun MutableState<Boolean>.rescheduleRemaining(value: Boolean) { this.value = value }
private fun rescheduleReason(reason: MutableState<String>) = reason.value
private fun MutableState<String>.reason(value: String) { this.value = value }
private fun rescheduleRemarks(remarks: MutableState<String>) = remarks.value
private fun MutableState<String>.remarks(value: String) { this.value = value }
private fun reschedulePlan(plan: MutableState<JSONObject?>) = plan.value
private fun MutableState<JSONObject?>.plan(value: JSONObject?) { this.value = value }
private fun rescheduleLoading(loading: MutableState<Boolean>) = loading.value
private fun MutableState<Boolean>.loading(value: Boolean) { this.value = value }
private fun rescheduleError(error: MutableState<String?>) = error.value
private fun MutableState<String?>.error(value: String?) { this.value = value }
private fun MutableState<String>.changeDate(plan: MutableState<JSONObject?>, value: String) {
    date(value); plan.plan(null)
}
/**
 * The receiver is the remaining slot, and the call here resolves to the one-argument extension
 * that writes it, not to the top-level reader of the same name.
 */
private fun MutableState<Boolean>.changeRemaining(plan: MutableState<JSONObject?>, value: Boolean) {
    rescheduleRemaining(value); plan.plan(null)
}
private fun rescheduleMenu(expanded: MutableState<Boolean>) = expanded.value
private fun MutableState<Boolean>.menu(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.openMenu() { menu(true) }
@Composable private fun RowScope.RescheduleReasonLabel(reason: MutableState<String>) {
    // A blank or whitespace-only reason shows the placeholder instead.
    Text(rescheduleReason(reason).ifBlank { "Choose reason" })
}
private fun MutableState<Boolean>.closeMenu() { menu(false) }
/**
 * Adds one menu item per string in reasons, in array order; picking one also clears the plan, like
 * the other edits.
 */
@Composable private fun ColumnScope.RescheduleReasonItems(reasons: JSONArray, reason: MutableState<String>, plan: MutableState<JSONObject?>, expanded: MutableState<Boolean>) {
    for (i in 0 until reasons.length()) {
        val option = reasons.getString(i)
        DropdownMenuItem(
            text = { Text(option) },
            onClick = { reason.reason(option); expanded.closeMenu(); plan.plan(null) },
        )
    }
}
private fun MutableState<String>.changeRemarks(plan: MutableState<JSONObject?>, value: String) {
    // Only the first 800 characters are kept, so a 900-character paste stores 800.
    remarks(value.take(800)); plan.plan(null)
}
/**
 * Both preview and submit use this, so the two requests carry the same five keys taken from the
 * current slot values.
 */
internal fun rescheduleInput(classId: Int, date: MutableState<String>, remaining: MutableState<Boolean>, reason: MutableState<String>, remarks: MutableState<String>) =
    JSONObject()
        .put("classId", classId).put("date", rescheduleDate(date))
        .put("remaining", rescheduleRemaining(remaining)).put("reason", rescheduleReason(reason))
        .put("remarks", rescheduleRemarks(remarks))
private fun CoroutineScope.launchReschedulePreview(preview: suspend (JSONObject) -> JSONObject, loading: MutableState<Boolean>, error: MutableState<String?>, date: MutableState<String>, reason: MutableState<String>, remarks: MutableState<String>, classId: Int, remaining: MutableState<Boolean>, plan: MutableState<JSONObject?>) {
    launch {
        // Loading is set and the old error cleared before the suspend call, and the finally block
        // resets loading even when preview throws.
        loading.loading(true)
        error.error(null)
        try {
            plan.plan(preview(rescheduleInput(classId, date, remaining, reason, remarks)))
        } catch (e: Exception) {
            // The error holds the exception's message, which is null when the exception has none.
            error.error(e.message)
        } finally {
            loading.loading(false)
        }
    }
}
@Composable private fun RowScope.RescheduleCheckLabel(loading: MutableState<Boolean>) {
    Text(if (rescheduleLoading(loading)) "Checking schedule…" else "Preview schedule online")
}
private fun submitReschedule(save: (JSONObject) -> Unit, approved: JSONObject, classId: Int, date: MutableState<String>, remaining: MutableState<Boolean>, reason: MutableState<String>, remarks: MutableState<String>, plan: MutableState<JSONObject?>) {
    // The org.json getters throw if expectedPlan or plan is absent from approved, and then save is
    // never reached.
    val input = rescheduleInput(classId, date, remaining, reason, remarks)
        .put("expectedPlan", approved.getString("expectedPlan"))
        .put("reschedulePlan", approved.getJSONArray("plan"))
    // Clearing the plan after saving means another submit needs a fresh preview.
    save(input); plan.plan(null)
}
