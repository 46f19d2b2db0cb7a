/*
 * Holds the training workspace's screen state as Compose state cells, with small top-level helpers
 * that create, read and write those cells, group classes, handle BACK and run commands. The class
 * and batch cells are seeded from a context JSON object. The section cell's start value depends on
 * the navigation mode and on whether a draft exists. Each onNavigateBack call moves up one level:
 * from a sub-section to Overview, then closes the class, then clears the batch. Commands go
 * through work, which keeps busy set while the coroutine runs and turns a failure into the message
 * text.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

private fun readCatalog(catalog: MutableState<JSONObject?>) = catalog.value
private fun writeCatalog(catalog: MutableState<JSONObject?>, value: JSONObject?) { catalog.value = value }

/**
 * Null when classContext is null, its value is null, or its "class" key is missing or not a JSON
 * object, since optJSONObject yields null in those cases.
 */
internal fun classStateOf(classContext: MutableState<JSONObject?>?): MutableState<JSONObject?> = mutableStateOf(classContext?.value?.optJSONObject("class"))
internal fun readSelected(selected: MutableState<JSONObject?>) = selected.value
private fun writeSelected(selected: MutableState<JSONObject?>, value: JSONObject?) { selected.value = value }
private fun readContextReady(contextReady: MutableState<Boolean>) = contextReady.value
private fun writeContextReady(contextReady: MutableState<Boolean>, value: Boolean) { contextReady.value = value }

private fun readLiveScreen(liveScreen: MutableState<Boolean>) = liveScreen.value
internal fun writeLiveScreen(liveScreen: MutableState<Boolean>, value: Boolean) { liveScreen.value = value }

/**
 * Same seeding rule as the class cell, but reads the "batch" key.
 */
internal fun batchStateOf(classContext: MutableState<JSONObject?>?): MutableState<JSONObject?> = mutableStateOf(classContext?.value?.optJSONObject("batch"))
private fun readSelectedBatch(selectedBatch: MutableState<JSONObject?>) = selectedBatch.value
private fun writeSelectedBatch(selectedBatch: MutableState<JSONObject?>, value: JSONObject?) { selectedBatch.value = value }
/**
 * "All" is the starting filter value, so no class group is preselected.
 */
internal fun classFilterStateOf(): MutableState<String> = mutableStateOf("All")
private fun readClassFilter(classFilter: MutableState<String>) = classFilter.value
private fun writeClassFilter(classFilter: MutableState<String>, value: String) { classFilter.value = value }
internal fun readDetail(detail: MutableState<JSONObject>) = detail.value
private fun writeDetail(detail: MutableState<JSONObject>, value: JSONObject) { detail.value = value }
/**
 * Example: with classNavigation true, initialSection "Class actions" and no draft, the section
 * starts at "Overview". With a draft present it stays "Class actions". When classNavigation is
 * false, or the section is "Reports", initialSection is used as given.
 */
internal fun fullSectionStateOf(classNavigation: Boolean, initialSection: String, draft: FieldRecord?): MutableState<String> = mutableStateOf(if (classNavigation && initialSection != "Reports" && draft == null) "Overview" else initialSection)
private fun readSection(section: MutableState<String>) = section.value
internal fun writeSection(section: MutableState<String>, value: String) { section.value = value }
private fun readBusy(busy: MutableState<Boolean>) = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun readMessage(message: MutableState<String>) = message.value
internal fun writeMessage(message: MutableState<String>, value: String) { message.value = value }
internal fun readCachedAt(cachedAt: MutableLongState) = cachedAt.longValue
private fun writeCachedAt(cachedAt: MutableLongState, value: Long) { cachedAt.longValue = value }
private fun readClockTick(clockTick: MutableLongState) = clockTick.longValue
private fun writeClockTick(clockTick: MutableLongState, value: Long) { clockTick.longValue = value }

// EPEP classes are grouped by their status; other programmes use the BOCW grouping.
internal fun classGroup(programme: Programme, row: JSONObject): String {
    // Example: a status of "Ended" maps to "Completed". A missing status reads as an empty string
    // through optString, so it falls into "Scheduled", as does any unlisted value.
    if (programme == Programme.EPEP) return when (row.optString("status")) {
        "Cancelled" -> "Cancelled"
        "Running" -> "Running"
        "Complete", "Ended", "Completed" -> "Completed"
        else -> "Scheduled"
    }
    return bocwClassGroup(row)
}

internal fun readRequestedLocation(requestedLocation: MutableState<RecordKind?>) = requestedLocation.value
internal fun setRequestedLocation(requestedLocation: MutableState<RecordKind?>, kind: RecordKind?) { requestedLocation.value = kind }
internal fun writeDistanceWarning(distanceWarning: MutableState<Pair<RecordKind, Double?>?>, value: Pair<RecordKind, Double?>?) { distanceWarning.value = value }
private fun readTaskConfirm(taskConfirm: MutableState<RecordKind?>) = taskConfirm.value
internal fun writeTaskConfirm(taskConfirm: MutableState<RecordKind?>, kind: RecordKind?) { taskConfirm.value = kind }
private fun readGps(gps: MutableState<CaptureFix?>) = gps.value
private fun writeGps(gps: MutableState<CaptureFix?>, fix: CaptureFix?) { gps.value = fix }
private fun readUncertain(uncertain: MutableState<Boolean>) = uncertain.value
private fun writeUncertain(uncertain: MutableState<Boolean>, value: Boolean) { uncertain.value = value }

/**
 * The when branches are tried in order and only the first match runs. For UPBOCW, "Batch settings"
 * therefore returns to Overview even when no class is selected.
 */
internal fun onNavigateBack(programme: Programme, classNavigation: Boolean, section: MutableState<String>, selected: MutableState<JSONObject?>, message: MutableState<String>, detail: MutableState<JSONObject>, gps: MutableState<CaptureFix?>, selectedBatch: MutableState<JSONObject?>) {
    when {
        programme == Programme.UPBOCW && readSection(section) == "Batch settings" -> writeSection(section, "Overview")
        // Inside an opened class, BACK first returns to Overview; from Overview it closes the class.
        readSelected(selected) != null && classNavigation && readSection(section) != "Overview" -> { writeSection(section, "Overview"); writeMessage(message, "") }
        // Closing a class also resets detail to an empty JSONObject, not null, and drops the GPS
        // fix, so the next class opens without the old capture.
        readSelected(selected) != null -> { writeSelected(selected, null); writeDetail(detail, JSONObject()); writeGps(gps, null) }
        else -> writeSelectedBatch(selectedBatch, null)
    }
}

/**
 * Ignores its argument and always returns Unit.
 */
private fun discard(map: Map<*, *>) = Unit

// Shared asynchronous command wrapper: marks the workspace busy and shows the failure message.
internal fun work(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, block: suspend () -> Unit) { scope.launch { busy.value = true; try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { message.value = e.message ?: "Unable to complete this operation." } finally { busy.value = false } } }
