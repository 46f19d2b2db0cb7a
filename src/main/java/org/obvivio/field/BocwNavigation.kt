/*
 * Builds the Compose pieces of a batch-and-class screen from raw JSONObject rows. bocwClassStage
 * turns a class row's status and time fields into a stage name, and bocwClassGroup and
 * bocwStageColour map that stage to a filter bucket and a colour. BocwBatchHeader shows the batch,
 * a dropdown to switch batch, and filter chips that count classes per bucket.
 * BocwClassSelectorCard shows one class, and BocwBatchSettings edits the external batch code and
 * completes the batch. The only local state is the dropdown flag and the code field; batch choice,
 * filter and saves all go back to the caller through callbacks.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal val bocwActivityKinds = setOf(
    RecordKind.PARTICIPANT_IMPORT, RecordKind.ATTENDANCE_IMPORT,
    RecordKind.TOPICS, RecordKind.FEEDBACK, RecordKind.EVIDENCE,
    RecordKind.MEDIA_DELETE
)

internal val bocwActivityPages = setOf(
    "Participants", "Attendance",
    "Topics", "Feedback", "Evidence", "Attendance sheet"
)

/**
 * Checks run in a fixed order and the first match wins. Status text comes first, matched
 * case-insensitively, with "Complete" treated as "Completed". Then a non-blank endTime or
 * pendingEnd gives Ended, even when startTime is blank. Then a blank startTime without
 * pendingStart gives Scheduled, and anything else is Running. Example: status "", startTime
 * "09:00", endTime "" gives Running, and the same row with pendingEnd = true gives Ended. The
 * pending flags let a caller move a class forward a stage without changing the row.
 */
internal fun bocwClassStage(row: JSONObject, pendingStart: Boolean = false, pendingEnd: Boolean = false): String {
    val status = btext(row, "status")
    return when {
        status.equals("Completed", true) || status.equals("Complete", true) -> "Completed"
        status.equals("Cancelled", true) -> "Cancelled"
        btext(row, "endTime").isNotBlank() || pendingEnd -> "Ended"
        btext(row, "startTime").isBlank() && !pendingStart -> "Scheduled"
        else -> "Running"
    }
}

/**
 * Only Ended changes here, folded into Running so the chips have three buckets. Cancelled and any
 * other stage pass through unchanged, so no chip counts a cancelled class.
 */
internal fun bocwClassGroup(row: JSONObject): String =
    when (val stage = bocwClassStage(row)) {
        "Scheduled", "Running", "Completed" -> stage
        "Ended" -> "Running"
        else -> stage
    }

/**
 * Batch status strings are passed in here as well. So "Scheduled", a blank status or any unlisted
 * name gets the fallback colour.
 */
internal fun bocwStageColour(stage: String): Color = when (stage) {
    "Running" -> bocwAmber
    "Ended" -> bocwBlue
    "Completed" -> bocwGreen
    "Cancelled" -> bocwRed
    else -> Color(0xFF6B72A4)
}

/**
 * The filter is owned by the caller, and "All" means no chip is selected. The group lambda decides
 * which chip counts each class; it defaults to bocwClassGroup. compact switches to a one-row dates
 * and badge layout and hides the section title and the hint line.
 */
@Composable
internal fun BocwBatchHeader(
    batch: JSONObject,
    batches: List<JSONObject>,
    classes: List<JSONObject>,
    filter: String,
    busy: Boolean,
    onBatch: (JSONObject) -> Unit,
    onFilter: (String) -> Unit,
    classSelected: Boolean = false,
    allowClassChange: Boolean = true,
    group: (JSONObject) -> String = { bocwClassGroup(it) },
    compact: Boolean = false,
) {
    // Held with remember rather than rememberSaveable, so an open menu closes when the activity is
    // recreated.
    var expanded by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFFF0F5EC),
    ) {
        Column(Modifier.padding(if (compact) 10.dp else 14.dp), verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 8.dp)) {
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { expanded = true },
                    modifier = Modifier.fillMaxWidth().testTag("change-batch"),
                    enabled = !busy,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        btext(batch, "title").ifBlank { "Select batch" },
                        modifier = Modifier.weight(1f),
                        color = bocwGreen,
                        fontWeight = FontWeight.Bold,
                        fontSize = 22.sp,
                    )
                    Icon(Icons.Outlined.ArrowDropDown, "Change batch")
                }
                // Picking a batch closes the menu before calling onBatch. Dismissing the menu only
                // closes it.
                DropdownMenu(expanded, { expanded = false }) {
                    batches.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Text(btext(item, "title"), fontWeight = FontWeight.SemiBold)
                            },
                            onClick = { expanded = false; onBatch(item) },
                        )
                    }
                }
            }
            if (compact) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        datesAndLocation(batch)
                    }
                    // The label falls back to "Assigned" but the colour is taken from the raw
                    // status. A blank status therefore shows "Assigned" in the fallback colour.
                    BocwBadge(btext(batch, "status").ifBlank { "Assigned" }, bocwStageColour(btext(batch, "status")))
                }
            } else {
                // Each date tries dateFrom or dateTo first, then startDate or endDate, then "--".
                // A batch with none of these keys shows "Start: --   End: --".
                Text(
                    "Start: ${btext(batch, "dateFrom").ifBlank { btext(batch, "startDate") }.ifBlank { "--" }}" +
                        "   End: ${btext(batch, "dateTo").ifBlank { btext(batch, "endDate") }.ifBlank { "--" }}",
                    fontSize = 12.sp,
                )
                if (btext(batch, "venue").isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        Icon(Icons.Outlined.LocationOn, null, Modifier.size(16.dp))
                        Text(btext(batch, "venue"), fontSize = 12.sp)
                    }
                }
                BocwBadge(btext(batch, "status").ifBlank { "Assigned" }, bocwStageColour(btext(batch, "status")))
            }
            if (allowClassChange) {
                if (!compact) Text("Classes in this batch", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The chips are fixed in this order. Each count is recomputed over the whole
                    // class list on every recomposition. Tapping the selected chip sends "All",
                    // and tapping any other chip sends that status.
                    listOf("Completed", "Running", "Scheduled").forEach { status ->
                        val colour = bocwStageColour(status)
                        FilterChip(
                            selected = filter == status,
                            onClick = { onFilter(if (filter == status) "All" else status) },
                            label = {
                                if (compact) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                    ) {
                                        Text(status, fontSize = 11.sp)
                                        Text(classes.count { group(it) == status }.toString(), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                    }
                                } else {
                                    Column(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.Top,
                                    ) {
                                        Text(status, fontSize = 11.sp)
                                        Text(
                                            classes.count { group(it) == status }.toString(),
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 16.sp,
                                        )
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f).testTag("batch-status-$status"),
                            enabled = !busy && allowClassChange,
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = colour.copy(alpha = .10f),
                                labelColor = colour,
                                selectedContainerColor = colour.copy(alpha = .23f),
                                selectedLabelColor = colour,
                            ),
                        )
                    }
                }
            }
            // The hint follows a priority order. A locked class change comes first, then an
            // already-selected class, then the filter. For example, allowClassChange true,
            // classSelected false and filter "Running" shows "Running classes - tap the badge
            // again to show all".
            if (!compact) {
                Text(
                    if (!allowClassChange) "Return to the class dashboard to change class."
                    else if (classSelected) "Activities stay in the selected class. Use a status badge to change class."
                    else if (filter == "All") "All ${classes.size} classes - select a class below"
                    else "$filter classes - tap the badge again to show all",
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Uses the same date fallbacks as the full header but puts both dates on one line. The caller
 * wraps it in a Column so the venue row stacks beneath the dates.
 */
@Composable
private fun datesAndLocation(batch: JSONObject) {
    Text("${btext(batch, "dateFrom").ifBlank { btext(batch, "startDate") }.ifBlank { "--" }} \u2013 ${btext(batch, "dateTo").ifBlank { btext(batch, "endDate") }.ifBlank { "--" }}", fontSize = 12.sp)
    if (btext(batch, "venue").isNotBlank()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(Icons.Outlined.LocationOn, null, Modifier.size(15.dp)); Text(btext(batch, "venue"), fontSize = 12.sp)
        }
    }
}

/**
 * The stage is computed without pending flags, so the card shows only what the row holds. The test
 * tag uses optInt, so a row with no classId is tagged "select-class-0".
 */
@Composable
internal fun BocwClassSelectorCard(row: JSONObject, enabled: Boolean = true, onSelect: () -> Unit) {
    val stage = bocwClassStage(row)
    val colour = bocwStageColour(stage)
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("select-class-${row.optInt("classId")}"),
        shape = RoundedCornerShape(12.dp),
        color = colour.copy(alpha = .08f),
        enabled = enabled,
        onClick = onSelect,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing day key reads as 0, giving "Class 0".
                Text("Class ${row.optInt("day")}", fontWeight = FontWeight.Bold, fontSize = 19.sp, modifier = Modifier.weight(1f))
                BocwBadge(stage, colour)
            }
            val date = btext(row, "date")
            Text(date.ifBlank { "Date set when class starts" }, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Outlined.Schedule, "Start / end time", Modifier.size(17.dp))
                Text(smClassTimePair(row), fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text("Open class", color = bocwGreen, fontWeight = FontWeight.SemiBold)
                Icon(Icons.Outlined.ChevronRight, null)
            }
        }
    }
}

/**
 * save receives the record kind, a JSON payload and a revision string. The code save passes the
 * batch's externalBatchCodeRevision, and completion passes an empty revision.
 */
@Composable
internal fun BocwBatchSettings(
    batch: JSONObject, classes: List<JSONObject>, busy: Boolean,
    save: (RecordKind, JSONObject, String) -> Unit,
) {
    // The field is keyed on the batch id (batchId, falling back to id) and on the stored code.
    // When either key changes, the field resets to the stored value and drops any unsaved typing;
    // otherwise the text survives recreation.
    var code by rememberSaveable(batch.optInt("batchId", batch.optInt("id")), btext(batch, "externalBatchCode")) { mutableStateOf(btext(batch, "externalBatchCode")) }
    BocwCard("Batch settings", Icons.Outlined.Settings) {
        Text("FaceUp batch code", fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            code,
            { code = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && batch.optBoolean("canEditExternalBatchCode"),
            singleLine = true,
        )
        // Sends the trimmed code. The button stays disabled for whitespace-only input and whenever
        // the batch lacks canEditExternalBatchCode.
        Button({ save(RecordKind.SET_EXTERNAL_BATCH_CODE, JSONObject().put("externalBatchCode", code.trim()), btext(batch, "externalBatchCodeRevision")) }, enabled = !busy && batch.optBoolean("canEditExternalBatchCode") && code.isNotBlank()) { Text("Save batch code") }
        HorizontalDivider()
        Text("Batch completion", fontWeight = FontWeight.Bold)
        Text("Complete every class and the required batch checks before marking this batch complete.", fontSize = 13.sp)
        // Needs at least one class, and every class must be Completed by its row status with
        // paidLocked false. The batch itself must not already be Completed, checked
        // case-insensitively. Example: three classes where one has an endTime but no completed
        // status read as Ended, so the button stays disabled; an empty class list also disables
        // it.
        val canComplete = !busy && classes.isNotEmpty() && classes.all { bocwClassStage(it) == "Completed" && !it.optBoolean("paidLocked") } && !btext(batch, "status").equals("Completed", true)
        Button({ save(RecordKind.COMPLETE_BATCH, JSONObject(), "") }, enabled = canComplete) { Text("Complete batch") }
    }
}
