/*
 * Renders the training workspace for one programme in stages, and each stage returns early once it
 * has drawn its screen. The stages are the programme reports, the UPBOCW batch settings, the batch
 * and class pickers, and finally the selected class with its tool tiles and the form for the
 * chosen section. All navigation lives in the MutableState values the caller passes in
 * (selectedBatch, selected, detail, section, classFilter), and the click handlers write those
 * values to move between stages. Whether a tool is enabled combines the class stage, the busy and
 * uncertain flags, and the per-kind checks of allowed over records, the
 * current draft and anchoredNow. Local saved records are judged against cachedAt throughout, so
 * work saved since the last download is reflected.
 */
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

// Page column body of the training workspace: batch and class navigation, the class tools
// and the entry screen of the selected section.
@Composable
internal fun NativeTrainingWorkspaceLambda248(
    classNavigation: Boolean,
    programme: Programme,
    initialSection: String,
    selectedBatch: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    detail: MutableState<JSONObject>,
    section: MutableState<String>,
    classFilter: MutableState<String>,
    scope: CoroutineScope,
    catalog: MutableState<JSONObject>,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    api: FieldApiClient,
    onSaved: () -> Unit,
    draft: FieldRecord?,
    records: List<FieldRecord>,
    classId: Int,
    currentDraft: FieldRecord?,
    localRows: List<FieldRecord>,
    uncertain: MutableState<Boolean>,
    batchId: Int,
    anchoredNow: Instant,
    sessions: FieldSessionStore,
    onLegacyClass: ((Int, Int?) -> Unit)?,
    captureLocation: suspend () -> CaptureFix?,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    busy: MutableState<Boolean>,
    gps: MutableState<CaptureFix?>,
    message: MutableState<String>,
    cachedAt: MutableLongState,
    onHome: (() -> Unit)?,
    liveScreen: MutableState<Boolean>,
    taskConfirm: MutableState<RecordKind?>,
    distanceWarning: MutableState<Pair<RecordKind, Double?>?>,
    requestedLocation: MutableState<RecordKind?>,
    pageColumn: ColumnScope,
) {
    // With class navigation, a programme header appears only while no batch is chosen, because
    // once a batch is chosen BocwBatchHeader below takes over that role.
    if (classNavigation) {
        if (selectedBatch.value == null) {
            SmSectionHeader(
                if (programme == Programme.EPEP) "EPEP Training" else "BOCW Training",
                Icons.Outlined.School,
            )
        }
    } else {
        // Without class navigation the title names the selected class by its day number. With no
        // class selected it falls back to a reports or assigned-training title, chosen by
        // initialSection.
        SectionTitle(
            selected.value?.let { "Class ${it.optInt("day")}" } ?: if (initialSection == "Reports") "Programme reports" else "Assigned training",
            programme.title,
        )
    }
    // The stored selectedBatch is matched again against the current catalog by number over the
    // batchId and id keys, so a fresh download replaces the stored copy. If the batch is no longer
    // in the catalog, the stored object is shown as it is.
    if (classNavigation && selectedBatch.value != null) {
        val batch = rows(catalog.value, "batches").firstOrNull { number(it, "batchId", "id") == number(selectedBatch.value!!, "batchId", "id") } ?: selectedBatch.value!!
        // Classes belong to a batch when their batchId equals the resolved batch's number. This
        // list feeds the header's counts and its filter choices.
        val batchClasses = rows(catalog.value, "classes").filter { it.optInt("batchId") == number(batch, "batchId", "id") }
        // The header receives every batch for switching, the active classFilter, and whether a
        // class is open and the Overview section is showing. Its callbacks write the navigation
        // states passed to the handlers named here.
        BocwBatchHeader(
            batch,
            rows(catalog.value, "batches"),
            batchClasses,
            classFilter.value,
            busy.value,
            { row -> selectBatch(row, selectedBatch, selected, detail, section, classFilter, gps, message) },
            { filter -> selectClassFilter(filter, classFilter, selected, detail, section, gps, message) },
            selected.value != null,
            section.value == "Overview",
            { row -> classGroup(programme, row) },
            classNavigation,
        )
    }
    // These three status lines appear on every stage, because they come before any early return.
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (message.value.isNotBlank()) Notice(message.value)
    // cachedAt of 0 means no download time has been recorded, so the label is hidden. Any positive
    // value is shown through dateLabel.
    if (cachedAt.longValue > 0L) Text("Downloaded ${dateLabel(cachedAt.longValue)}", color = Teal, fontSize = 12.sp)
    // The Reports entry never reaches the batch or class screens. It lists scalar report fields,
    // offers a refresh, and then returns.
    if (initialSection == "Reports") {
        // The first object found is used: a nested "reports" object, then a nested "summary"
        // object, then the whole catalog.
        val report = catalog.value.optJSONObject("reports") ?: catalog.value.optJSONObject("summary") ?: catalog.value
        // Every key of the chosen object is visited, but only Number and String values are
        // printed. Nested objects and arrays are skipped.
        for (key in report.keys()) {
            val value = report.opt(key)
            // The regex puts a space between a lowercase letter and the capital that follows it,
            // so a key "totalClasses" with value 12 prints as "total Classes: 12". Underscores and
            // the case of letters are left as they are.
            if (value is Number || value is String) Text("${key.replace(Regex("([a-z])([A-Z])"), "$1 $2")}: $value")
        }
        // The refresh is disabled while busy, so a second download cannot start before the first
        // one clears the busy state.
        FieldOutlinedButton({
            work(scope, busy, message) { loadReports(activity, owner, db, cachedAt, api, programme, catalog) }
        }, enabled = !busy.value) { Text("Refresh programme roster and reports") }
        return
    }
    // Batch settings exist only for UPBOCW and need a selected batch. This check comes before the
    // class screens, so it wins even when a class is selected.
    if (programme == Programme.UPBOCW && selectedBatch.value != null && section.value == "Batch settings") {
        // The batch is resolved against the catalog in the same way as for the header, so the
        // settings act on the freshest copy of the batch.
        val batch = rows(catalog.value, "batches").firstOrNull { number(it, "batchId", "id") == number(selectedBatch.value!!, "batchId", "id") } ?: selectedBatch.value!!
        val batchClasses = rows(catalog.value, "classes").filter { it.optInt("batchId") == number(batch, "batchId", "id") }
        // The back action receives only the section state, so the selected batch and class stay as
        // they were.
        FieldOutlinedButton({ showOverview(section) }) { Text("Back to selected class") }
        // Each settings change arrives as a kind, a target and a note, and is passed on together
        // with the resolved batch and onSaved.
        BocwBatchSettings(batch, batchClasses, busy.value) { kind, target, note ->
            saveRecord(batch, onSaved, activity, db, owner, programme, message, scope, busy, kind, target, note)
        }
        // Returning here keeps the class tools and forms off the settings screen.
        return
    }
    // With no class selected, the screen is either the batch picker or the class list of the
    // chosen batch.
    if (selected.value == null) {
        // A draft that arrives before a class is chosen can only be resaved after the user picks
        // its class. The card handlers below receive the draft for this reason.
        if (draft != null) Notice("Choose the correct class to review and resave this record. The original saved data remains available.")
        FieldOutlinedButton({
            work(scope, busy, message) { loadCatalog(activity, owner, db, cachedAt, api, programme, catalog) }
        }, enabled = !busy.value) { Text("Refresh assigned training") }
        // All classes are read once here. They are used both for the per-batch counts on the
        // picker and for the class list of the chosen batch.
        val allClasses = rows(catalog.value, "classes")
        // Without a chosen batch no class is listed.
        val classes = allClasses.filter { selectedBatch.value != null && it.optInt("batchId") == number(selectedBatch.value!!, "id", "batchId") }
        // Batch picker: one card per catalog batch, drawn in the style of the programme.
        if (selectedBatch.value == null) {
            Text("Choose a batch", fontWeight = FontWeight.Bold)
            rows(catalog.value, "batches").forEach { batch ->
                if (programme == Programme.UPBOCW) {
                    // The count passed to the card is the number of catalog classes whose batchId
                    // matches this batch. For example, three matching classes give a count of 3.
                    val batchClassCount = allClasses.count { it.optInt("batchId") == number(batch, "id", "batchId") }
                    BocwTrainingCard(batch, false, batchClassCount) {
                        // Picking a batch also receives the draft and initialSection, along with
                        // the classFilter and section states.
                        openBatch(batch, draft, initialSection, selectedBatch, classFilter, section)
                    }
                } else if (programme == Programme.EPEP) {
                    val epepClassCount = allClasses.count { it.optInt("batchId") == number(batch, "id", "batchId") }
                    EpepTrainingCard(batch, false, epepClassCount) {
                        openBatch(batch, draft, initialSection, selectedBatch, classFilter, section)
                    }
                } else Surface(
                    onClick = { pickBatch(batch, selectedBatch) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                ) {
                    batchSummary(batch, allClasses)
                }
            }
            // The empty-list text is held back while busy, so it does not flash during a download
            // that may still fill the list.
            if (rows(catalog.value, "batches").isEmpty() && !busy.value) {
                Text("No assigned batches are available in the downloaded list.")
            }
            // Returning here keeps the class list and tools hidden until a batch is chosen.
            return
        }
        // Without class navigation there is no batch header, so a Batches button and the batch
        // title stand in for it.
        if (!classNavigation) {
            FieldOutlinedButton(
                { closeBatch(selectedBatch) },
                enabled = !busy.value,
            ) { Text("Batches") }
            Text(label(selectedBatch.value!!, "title", "batchName"), fontWeight = FontWeight.Bold)
        }
        // Opening Batch settings only changes section. The settings check above then takes over on
        // the next composition.
        if (programme == Programme.UPBOCW) {
            FieldOutlinedButton({ showBatchSettings(section) }, enabled = !busy.value) { Text("Batch settings") }
        }
        // The offline download is shown only when the batch has classes, and it receives that
        // class list together with the api and db.
        if (classes.isNotEmpty()) FieldButton({
            submitClasses(classes, api, programme, db, owner, message, scope, busy)
        }, enabled = !busy.value) { Text("Download classes for offline use") }
        if (classes.isEmpty() && !busy.value) Text("No assigned classes are available in the downloaded list.")
        // A filter other than "All" keeps only the classes for which
        // classGroup returns exactly that filter string. Without class
        // navigation no filter is applied.
        val visibleClasses = if (classNavigation && classFilter.value != "All") {
            classes.filter { classGroup(programme, it) == classFilter.value }
        } else classes
        // This separates a batch emptied by the filter from a batch with no classes at all, which
        // the message above already covers.
        if (classes.isNotEmpty() && visibleClasses.isEmpty()) Text("No ${classFilter.value} classes in this batch.")
        // Each programme gets its own card. Selecting a class receives the detail, selected,
        // section and catalog states, and the refresh inputs it loads the class with.
        visibleClasses.forEach { item ->
            if (programme == Programme.UPBOCW) {
                BocwClassSelectorCard(item, !busy.value) {
                    openClass(item, draft, initialSection, classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog, section, scope, busy, message)
                }
            } else if (programme == Programme.EPEP) {
                EpepTrainingCard(item, true) {
                    openClass(item, draft, initialSection, classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog, section, scope, busy, message)
                }
            } else Surface(
                onClick = {
                    openClassRow(item, classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog, scope, busy, message)
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                classRowContent(item)
            }
        }
        // Nothing below this point runs until a class is selected, so the code that follows may
        // rely on selected.value being non-null.
        return
    }

    // Navigation row. Inside a class section under class navigation it leads back to the class
    // dashboard, and otherwise it leads back to the batch groups.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (classNavigation && section.value != "Overview") {
            FieldOutlinedButton(
                { resetOverview(section, message) },
                Modifier.testTag("back-to-class-dashboard"),
                !busy.value,
            ) { Text("Class dashboard") }
            if (onHome != null) {
                // The Home icon is drawn only when the caller passes onHome.
                IconButton(onHome, enabled = !busy.value) { Icon(Icons.Outlined.Home, "Home") }
            }
        } else FieldOutlinedButton(
            { clearSelection(selected, detail, gps) },
            enabled = !busy.value,
        ) { Text("Back to batch groups") }
        // Refresh class is always present, and it is disabled only while busy.
        FieldOutlinedButton(
            { runClassNavigation(selected, classNavigation, activity, owner, db, cachedAt, api, programme, detail, gps, catalog, scope, busy, message) },
            enabled = !busy.value,
        ) { Text("Refresh class") }
    }

    // These flags record whether records hold a class start or class end for this class. They feed
    // the stage and the media rule below.
    val pendingClassStart = NativeQueue.localEvent(records, RecordKind.CLASS_START, classId, cachedAt.longValue)
    val pendingClassEnd = NativeQueue.localEvent(records, RecordKind.CLASS_END, classId, cachedAt.longValue)
    // EPEP takes its stage from the class group. Other programmes pass the local start and end
    // flags into bocwClassStage, so work saved on this device is part of the stage.
    val classStage = if (programme == Programme.EPEP) classGroup(programme, selected.value!!)
    else bocwClassStage(selected.value!!, pendingClassStart, pendingClassEnd)

    // Class navigation shows a dashboard header with the day, the stage badge, the date and the
    // time pair. The other layout shows only the title, the status and the venue.
    if (classNavigation) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Selected class ${selected.value!!.optInt("day")}",
                Modifier.weight(1f),
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            BocwBadge(classStage, bocwStageColour(classStage))
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(btext(selected.value!!, "date"), fontSize = 13.sp)
            Icon(
                Icons.Outlined.Schedule,
                "Start / end time",
                modifier = Modifier.size(17.dp),
            )
            Text(smClassTimePair(selected.value!!), fontSize = 13.sp)
        }
        // These hints are text only. The tiles and forms are actually enabled or disabled by
        // toolEnabled and editingLocked.
        if (classStage == "Scheduled") Text(
            "Start this class first to enable its activities.",
            color = BocwAmber, fontSize = 13.sp,
        )
        else if (classStage in listOf("Ended", "Completed", "Cancelled") || selected.value!!.optBoolean("paidLocked")) {
            Text("Activities are view-only for this class.", color = BocwBlue, fontSize = 13.sp)
        }
        // The Evidence section is titled "Class media". All other sections show their own name.
        if (section.value != "Overview") Text(
            if (section.value == "Evidence") "Class media" else section.value,
            fontSize = 17.sp, fontWeight = FontWeight.Bold,
        )
    } else {
        Text(label(selected.value!!, "title"), fontWeight = FontWeight.SemiBold)
        Text("${label(selected.value!!, "status")} · ${label(selected.value!!, "venue")}", color = Teal)
    }
    // The projection merges the downloaded class with local records saved after cachedAt. The date
    // notice, class actions and media rule all read from it.
    val projected = NativeQueue.classProjection(selected.value!!, records, cachedAt.longValue)
    // When the projection reports a locally changed date, the saved date is shown, because the
    // downloaded date may be out of date.
    if (projected.optBoolean("localDateChanged")) Text("Saved class date: ${projected.optString("date")}", color = Teal, fontSize = 12.sp)
    // The same two local-event checks as above; if either is true, the user is told that class
    // actions include unsynced work.
    if (NativeQueue.localEvent(records, RecordKind.CLASS_START, classId, cachedAt.longValue) || NativeQueue.localEvent(records, RecordKind.CLASS_END, classId, cachedAt.longValue)) {
        Text("Class actions include work saved since this download. Their sync state appears below.", color = Teal, fontSize = 12.sp)
    }
    // A non-blank "hint" from the class explains the lock. Otherwise a generic read-only message
    // is used.
    if (selected.value!!.optBoolean("paidLocked")) Notice(label(selected.value!!, "hint").ifBlank { "This batch is financially locked. Entries are read-only." })
    // Any current draft is compared against the downloaded detail, whatever section is open.
    currentDraft?.let { record ->
        DraftComparison(record, detail.value)
        // When the outcome of the draft's request is uncertain, the only way forward offered here
        // is to queue the record as a third-party record. That record keeps the original capture
        // time and authorization.
        if (uncertain.value) {
            Notice("The result of this exact saved request is uncertain. Its original capture time and authorization will be retained.")
            FieldButton({
                runSavedRecord(activity, owner, record, onSaved, message, db, uncertain, scope, busy)
            }, enabled = !busy.value) { Text("Queue as a third-party record") }
        }
    }

    // The Locations entry shows only the venue of the selected class and stops before the tool
    // tiles.
    if (initialSection == "Locations") {
        Text("Assigned training venue", fontWeight = FontWeight.Bold)
        Text(label(selected.value!!, "venue"))
        return
    }
    // Every programme gets six common sections. UPBOCW adds three more and EPEP adds Live stream,
    // so UPBOCW has 9 tiles and EPEP has 7.
    val sections = listOf(
        "Participants" to Icons.Outlined.Groups,
        "Attendance" to Icons.Outlined.FactCheck,
        "Topics" to Icons.Outlined.MenuBook,
        "Feedback" to Icons.Outlined.RateReview,
        "Evidence" to Icons.Outlined.PhotoCamera,
        "Class actions" to Icons.Outlined.PlayCircle,
    ) + if (programme == Programme.UPBOCW) listOf(
        "Attendance sheet" to Icons.Outlined.UploadFile,
        "Class schedule" to Icons.Outlined.CalendarMonth,
        "Complete training" to Icons.Outlined.TaskAlt,
    ) else if (programme == Programme.EPEP) listOf("Live stream" to Icons.Outlined.Videocam) else emptyList()
    // SM drops Topics and Feedback, which leaves 4 tiles. The when below still shows a notice for
    // those two sections if section is ever set to one of them.
    val visibleSections = sections.filterNot { programme == Programme.SM && it.first in listOf("Topics", "Feedback") }
    // Only these sections have a colour here. Class schedule, Complete training and Live stream
    // have no entry in the map.
    val sectionColours = mapOf(
        "Participants" to Color(0xFF2877C7),
        "Attendance" to Color(0xFF258355),
        "Topics" to Color(0xFF258893),
        "Feedback" to Color(0xFFC3487C),
        "Evidence" to Color(0xFFD86A1B),
        "Class actions" to Color(0xFF794BC4),
        "Attendance sheet" to Color(0xFF258355),
    )
    // The tiles are laid out three to a row. EPEP's 7 tiles become rows of 3, 3 and 1, and SM's 4
    // tiles become rows of 3 and 1.
    if (!classNavigation || section.value == "Overview") visibleSections.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (title, icon) ->
                val enabled = toolEnabled(programme, classStage, busy, records, classId, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, title)
                // A disabled tile is grey, the tile of the open section is pale yellow, and all
                // other tiles are white. The click handler receives the liveScreen and message
                // states as well as the section.
                Surface(
                    onClick = {
                        navigateTool(programme, title, selected, records, classId, cachedAt, liveScreen, message, section)
                    },
                    modifier = Modifier.weight(1f).aspectRatio(1f).testTag("class-tool-$title"),
                    enabled = enabled,
                    shape = RoundedCornerShape(12.dp),
                    color = if (!enabled) Color(0xFFF0F1F3) else if (section.value != title) Color.White else Color(0xFFFFF3C8),
                ) {
                    // The tile content receives the stage and the colour map, so its look can
                    // follow the class stage.
                    toolContent(icon, enabled, sectionColours, title, programme, classStage)
                }
            }
            // Fill the last row so its tiles keep the width of a full row.
            repeat(3 - row.size) {
                // EPEP's last row of one tile gets two spacers, which keeps that tile one third of
                // the width instead of stretching it.
                Spacer(Modifier.weight(1f))
            }
        }
    }
    // Under class navigation the Overview is only the tile grid. The section forms appear only
    // after a tile sets another section.
    if (classNavigation && section.value == "Overview") return

    // The roster is built from the downloaded participants and attendance together with local rows
    // saved after cachedAt. Every participant-based section below shares it.
    val participantRows = NativeQueue.roster(
        rows(detail.value, "participants"),
        rows(detail.value, "attendance"),
        localRows,
        cachedAt.longValue,
    )
    // Busy or uncertain locks editing for every programme. UPBOCW is also locked in every stage
    // except "Running", so a "Scheduled" class cannot be edited until it starts.
    val editingLocked = busy.value || uncertain.value || (programme == Programme.UPBOCW && classStage != "Running")
    // Every section form saves through save with the same workspace state.
    val workspaceSave: WorkspaceSave = { kind, payload, base ->
        save(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, payload, base ?: "")
    }
    // Any section not matched by name, such as Class actions or the extra UPBOCW and EPEP
    // sections, falls through to the else branch.
    when (section.value) {
        "Participants" -> if (programme == Programme.UPBOCW) BocwRoster(
            participantRows,
            false,
            detail.value,
            localRows,
            !editingLocked && allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.PARTICIPANT_IMPORT),
            { importParticipants(taskConfirm) },
        ) else ParticipantEntry(
            activity,
            detail.value,
            participantRows,
            currentDraft?.takeIf { draft -> draft.kind == RecordKind.PARTICIPANT },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.PARTICIPANT),
            { row, first, second ->
                saveParticipantPayload(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, row, first, second)
            },
            { row ->
                deleteParticipant(row, workspaceSave)
            },
        )
        "Topics" -> if (programme == Programme.UPBOCW) {
            // A topics draft takes priority. Otherwise the newest local TOPICS record accepted by
            // currentEvent is used, chosen by updatedAt, and with none the value is null.
            val topicsRecord = currentDraft?.takeIf { draft -> draft.kind == RecordKind.TOPICS }
                ?: localRows.filter { record -> record.kind == RecordKind.TOPICS && NativeQueue.currentEvent(record, cachedAt.longValue) }
                    .maxByOrNull { record -> record.updatedAt }
            // UPBOCW topics save through a handler that also receives the detail state, unlike the
            // participant handlers, where detail comes later in the argument list.
            BocwTopics(
                detail.value,
                topicsRecord,
                editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.TOPICS),
                { row ->
                    saveTopics(detail, row, workspaceSave)
                },
            )
        } else if (programme != Programme.SM) TopicEntry(
            detail.value,
            currentDraft?.takeIf { draft -> draft.kind == RecordKind.TOPICS },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.TOPICS),
            { row ->
                saveTopics(detail, row, workspaceSave)
            },
        ) else Notice("Topics are not part of this SM programme. Use Participants, Attendance or Evidence.")
        "Attendance" -> if (programme == Programme.UPBOCW) BocwRoster(
            participantRows,
            true,
            detail.value,
            localRows,
            !editingLocked && allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.ATTENDANCE_IMPORT),
            { confirmAttendanceImport(taskConfirm) },
        ) else if (programme == Programme.EPEP) EpepAttendance(
            activity,
            db,
            owner,
            participantRows,
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.ATTENDANCE),
            { row ->
                saveAttendance(row, workspaceSave)
            },
        ) else AttendanceEntry(
            participantRows,
            programme,
            currentDraft?.takeIf { draft -> draft.kind == RecordKind.ATTENDANCE },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.ATTENDANCE),
            { row ->
                saveAttendanceWithRevision(programme, detail, row, workspaceSave)
            },
        )
        "Feedback" -> if (programme == Programme.UPBOCW) BocwCard(
            "Participant feedback",
            Icons.Outlined.RateReview,
        ) {
            FeedbackCardContent(detail, participantRows, programme, currentDraft, editingLocked, allowedFor(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId), localRows, cachedAt, workspaceSave)
        } else if (programme != Programme.SM) FeedbackEntry(
            detail.value,
            participantRows,
            programme,
            currentDraft?.takeIf { draft -> draft.kind == RecordKind.FEEDBACK },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.FEEDBACK),
            localRows,
            cachedAt.longValue,
            { row, answer ->
                saveFeedback(row, answer, workspaceSave)
            },
        ) else Notice("Feedback is not part of this SM programme. Use Participants, Attendance or Evidence.")
        "Evidence" -> if (programme == Programme.UPBOCW) {
            // A draft whose payload carries evidenceType "SignedAttendance" takes the Evidence
            // section over with the attendance sheet card instead of the media gallery.
            val signedSheet = currentDraft != null && btext(JSONObject(currentDraft.payload), "evidenceType") == "SignedAttendance"
            if (signedSheet) BocwCard(
                "Attendance sheet",
                Icons.Outlined.UploadFile,
            ) {
                nativeTrainingWorkspaceEvidence(activity, programme, currentDraft, editingLocked, db, owner, localRows, scope, classId, uncertain, selected, records, detail, catalog, batchId, anchoredNow, sessions, onSaved, cachedAt, message, taskConfirm, busy)
            } else {
                // Media stays editable while the class allows it, or after a locally saved start,
                // until a class end is saved on this device.
                val mediaEditable = !uncertain.value &&
                    allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.EVIDENCE) &&
                    (projected.optBoolean("canEditMedia") || (pendingClassStart && projected.optBoolean("canCaptureAfterStart"))) &&
                    !NativeQueue.localEvent(records, RecordKind.CLASS_END, classId, cachedAt.longValue)
                // mediaEditable does not use editingLocked, so UPBOCW media can be edited in
                // stages other than "Running". Busy is passed on separately as its own argument.
                BocwMediaGallery(
                    activity,
                    db,
                    owner,
                    detail.value,
                    localRows,
                    cachedAt.longValue,
                    currentDraft?.takeIf { draft -> draft.kind == RecordKind.EVIDENCE },
                    mediaEditable,
                    busy.value,
                    { row ->
                        nativeTrainingWorkspaceSaveEvidence(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, row)
                    },
                    { row ->
                        nativeTrainingWorkspaceDeleteMedia(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, row)
                    },
                )
            }
        } else EvidenceEntry(
            activity,
            detail.value,
            programme,
            currentDraft?.takeIf { draft -> draft.kind in listOf(RecordKind.EVIDENCE, RecordKind.CLASS_EVENT) },
            editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.EVIDENCE),
            false,
            db,
            owner,
            localRows,
            cachedAt.longValue,
            { row ->
                nativeTrainingWorkspaceSaveSignedEvidence(programme, detail, classId, sessions, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, catalog, db, owner, message, taskConfirm, scope, busy, row)
            },
        )
        "Attendance sheet" -> BocwCard(
            "Upload attendance sheet",
            Icons.Outlined.UploadFile,
        ) {
            // This card uses the same parameters as the signed-sheet card in Evidence, but it is
            // drawn through a different content handler.
            nativeTrainingWorkspaceEvidence(activity, programme, currentDraft, editingLocked, db, owner, localRows, scope, classId, uncertain, selected, records, detail, catalog, batchId, anchoredNow, sessions, onSaved, cachedAt, message, taskConfirm, busy)
        }
        else -> if (programme == Programme.SM) {
            // SM class start and end go through onLegacyClass. The button stays disabled when the
            // caller passes no handler.
            Notice("Class start and end use the existing SM service. Participant, attendance and evidence entries are managed within this class.")
            FieldButton(
                { nativeTrainingWorkspaceOpenLegacyClass(onLegacyClass, batchId, selected) },
                enabled = !busy.value && onLegacyClass != null,
            ) { Text("Open class start and end") }
        } else if (programme == Programme.UPBOCW) {
            // Class actions are disabled only by busy or uncertain, not by editingLocked, which
            // would block every UPBOCW stage except Running. Whether each kind is allowed is
            // decided through the callback.
            BocwClassActions(
                projected,
                detail.value,
                gps.value,
                localRows,
                busy.value || uncertain.value,
                { kind -> allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, kind) },
                { nativeTrainingWorkspaceNoOp() },
                { kind ->
                    nativeTrainingWorkspaceRequestLocation(activity, locationPermission, captureLocation, message, gps, selected, distanceWarning, classId, sessions, programme, batchId, currentDraft, onSaved, uncertain, records, anchoredNow, cachedAt, detail, catalog, db, owner, taskConfirm, scope, busy, requestedLocation, kind)
                },
                { kind, row, note ->
                    nativeTrainingWorkspaceSaveTask(classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, selected, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, kind, row, note)
                },
                section.value,
            )
        } else {
            // The generic class actions ask for camera and location permission separately from
            // capturing a fix, which is stored into gps by the capture handler.
            FieldOutlinedButton({ nativeTrainingWorkspaceAskLocationPermission(permissions) }) { Text("Allow camera and location") }
            FieldButton(
                { nativeTrainingWorkspaceRefreshLocation(activity, gps, message, scope, busy) },
                enabled = !busy.value,
            ) { Text("Capture location") }
            // Start and end only ask for confirmation through taskConfirm. Each is enabled only
            // when editing is unlocked and its record kind is allowed.
            FieldButton(
                { nativeTrainingWorkspaceConfirmClassStart(taskConfirm) },
                enabled = !editingLocked && allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.CLASS_START),
            ) { Text("Start class") }
            FieldButton(
                { nativeTrainingWorkspaceConfirmClassEnd(taskConfirm) },
                enabled = !editingLocked && allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.CLASS_END),
            ) { Text("End class") }
            // EPEP can also reschedule. The preview goes through loadReschedulePreview, while
            // the chosen row is saved through the usual handler.
            if (programme == Programme.EPEP) RescheduleEntry(
                detail.value,
                classId,
                editingLocked || !allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, RecordKind.RESCHEDULE_CLASS),
                { request -> loadReschedulePreview(api, programme, request) },
                { row ->
                    nativeTrainingWorkspaceReschedule(selected, classId, sessions, programme, batchId, currentDraft, onSaved, activity, uncertain, records, anchoredNow, cachedAt, detail, catalog, db, owner, message, taskConfirm, scope, busy, row)
                },
            )
        }
    }

    // Saved work appears below every section form once this class has local rows. UPBOCW shows it
    // in a card headed with the count, for example "Saved work · 3".
    if (localRows.isNotEmpty()) if (programme == Programme.UPBOCW) BocwCard(
        "Saved work · ${localRows.size}",
        Icons.Outlined.CloudSync,
    ) {
        nativeTrainingWorkspaceBadges(localRows)
    } else {
        // The other programmes list each saved record by the title of its kind and the title of
        // its sync state.
        Text("Saved work for this class", fontWeight = FontWeight.Bold)
        localRows.forEach { item ->
            Text("${item.kind.title} · ${item.state.title}", color = Teal, fontSize = 12.sp)
        }
    }
}
