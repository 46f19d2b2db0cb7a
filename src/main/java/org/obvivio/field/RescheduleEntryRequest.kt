/*
 * Checks the reschedule form's date, reason and remarks, then asks preview for a plan built from
 * them. Loading is raised first and always lowered at the end. A failed check or a failed preview
 * puts its message in error and clears plan.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun rescheduleEntryRequest(
    preview: suspend (JSONObject) -> JSONObject?,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    date: MutableState<String>,
    reason: MutableState<String>,
    remarks: MutableState<String>,
    classId: Int,
    remaining: MutableState<Boolean>,
    plan: MutableState<JSONObject?>,
) {
    loading.value = true
    error.value = ""
    try {
        // A failed require throws IllegalArgumentException carrying this message, which the catch
        // below copies into error.
        require(date.value.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) {
            "Enter a valid new date."
        }
        require(reason.value.isNotBlank()) { "Choose a reason." }
        // Remarks are needed only for this one reason, and they are trimmed first, so "abc  "
        // counts as 3 and fails.
        require(
            reason.value != "Other unforeseen circumstances" ||
                remarks.value.trim().length >= 5
        ) {
            "Explain the reason in at least five characters."
        }
        plan.value = preview(
            rescheduleInput(classId, date, remaining, reason, remarks)
        )
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so that the coroutine still stops rather than showing up as a
        // form error.
        throw failure
    } catch (failure: Exception) {
        error.value = failure.message.orEmpty()
        // A null result from preview also leaves plan null.
        plan.value = null
    } finally {
        loading.value = false
    }
}
