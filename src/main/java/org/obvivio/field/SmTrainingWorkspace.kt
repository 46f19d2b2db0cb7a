package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

@Composable
fun SmTrainingWorkspace(
    activity: Activity,
    db: FieldDatabase,
    gateway: ProgramGateway,
    owner: String,
    records: List<FieldRecord>,
    onSaved: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val api = remember { FieldApiClient(activity) }
    // Keyed on owner, so switching owner drops the previous owner's overview, batch, selection and
    // class details; downloaded, page and financialYear are not keyed and carry over.
    val overview = remember(owner) { mutableStateOf(JSONObject()) }
    val batch = remember(owner) { mutableStateOf<JSONObject?>(null) }
    val current = remember(owner) { mutableStateOf<JSONObject?>(null) }
    val detail = remember(owner) { mutableStateOf(JSONObject()) }
    val classDetails = remember(owner) { mutableStateMapOf<Int, JSONObject>() }
    val downloaded = remember { mutableLongStateOf(0L) }
    val page = remember { mutableStateOf("programs") }
    // Zero means the financial year is not known yet; later code then derives it from today's
    // date.
    val financialYear = remember { mutableIntStateOf(0) }; val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Stores the selected class locally and downloads its content for offline use.
    suspend fun load(row: JSONObject) {
        current.value = row
        // The selected class is stored before the sync runs, so its row is kept locally even if
        // the download fails partway.
        db.upsertProjection(owner, "sm-class", row.getInt("batchId"), row)
        sync(activity, api, db, owner,
            listOf("sm-stream", "sm-quiz", "sm-practical", "sm-attendance", "sm-report", "sm-student-payment")
        )
        // Stamped only after the sync succeeds, so a failed sync leaves the old time and the next
        // newer acknowledged record retries the load.
        downloaded.longValue = System.currentTimeMillis()
        // The summary is built from the local database after the sync, so it shows what is
        // actually held for offline use.
        val localSummary = ClassAdministration(db, owner).summary(row.getInt("batchId"))
        detail.value = localSummary
        classDetails[row.getInt("batchId")] = detail.value
        // A failed backup is ignored so it cannot undo a load that has already succeeded.
        runCatching { FieldBackups.createOfflineBackup(activity, owner) }
    }
    // Clears the message before the block runs and resets busy after it finishes, even on failure;
    // an exception with no message is shown as the read-only notice.
    fun work(block: suspend () -> Unit) { scope.launch {
        busy.value = true; message.value = ""
        runCatching { block() }.onFailure { message.value = it.message ?: "Offline data is read-only" }
        busy.value = false
    } }
    suspend fun refresh() {
        if (isOnline(activity)) {
            overview.value = gateway.overview(); batch.value = gateway.currentBatch()
            // Keeps the previous year when the overview has no financialYear field.
            financialYear.intValue = overview.value.optInt("financialYear", financialYear.intValue)
            // The overview is stored under id 0 as a single projection per owner.
            db.upsertProjection(owner, "sm-overview", 0, overview.value)
        } else message.value = "Offline data is read-only"
    }
    LaunchedEffect(owner) { work { refresh() } }
    // Zero when there are no records, which never exceeds the download time.
    val newestRecord = records.maxOfOrNull { it.acknowledgedAt } ?: 0L
    LaunchedEffect(newestRecord) {
        // Reloads only if a record was acknowledged after the last download, a class is selected
        // and the device is online; a failed reload is dropped and the shown detail stays as it
        // was.
        if (newestRecord > downloaded.longValue && current.value != null && isOnline(activity)) {
            try { load(current.value!!) } catch (e: Exception) { }
        }
    }
    // Any page other than the program list goes back to it instead of leaving the screen.
    BackHandler(enabled = page.value != "programs") { page.value = "programs" }
    // Returns early, so the stream page is drawn outside the themed layout below; it needs a
    // selected class.
    if (page.value == "stream") { val row = current.value!!; NativeSmLiveScreen(activity, gateway, row.getInt("batchId"), row.getInt("day"), { page.value = "programs" }, { page.value = "payments" }); return }
    if (page.value == "control") {
        val row = current.value!!; var summary by remember(row) { mutableStateOf<ClassSummary?>(null) }
        // Nothing below is drawn until this summary arrives, because it starts as null.
        LaunchedEffect(row) { work { summary = gateway.classSummary(row.getInt("batchId")) } }
        Column(Modifier.fillMaxSize()) { TextButton(onClick = { page.value = "programs"; work { refresh() } }, shape = RoundedCornerShape(8.dp)) { Text("Back to SM training") }; if (message.value.isNotBlank()) Notice(message.value)
            summary?.let { ClassOperations(activity, it, true, gateway, records, { text -> message.value = text }, { selected -> work {
                gateway.updateClass(selected.id, null, selected.displayName, selected.supportPlan, selected.programText, selected.pinnedMessage, selected.trainerParticipantId,
                    selected.supportPhone, selected.supportEmail, selected.googleDriveFolderName, selected.googleDriveFolderId, selected.participantLimit, selected.days.size)
                (0 until 10).forEach { day -> val selectedDay = selected.days.getOrNull(day); gateway.saveContent(selected.id, day + 1,
                    selectedDay?.focus, selectedDay?.preClassHomework, selectedDay?.objectives, selectedDay?.points, selectedDay?.qa, selectedDay?.mcqText,
                    selectedDay?.mcqAnswerKey, selectedDay?.practicalText, selectedDay?.reflectionHomeworkText, selectedDay?.onlineSessions) }
                // Re-read after the saves so the controls show what the gateway now holds; a
                // failure in any save skips this and the refresh.
                summary = gateway.classSummary(selected.id)
                refresh()
            } }, { page.value = "payments" }) }
        }
        return    }
    MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(primary = SmBlue, secondaryContainer = Color(0xFFEAF6EB), onSecondaryContainer = SmGreen, onSurface = Color(0xFF172B42)), shapes = MaterialTheme.shapes.copy(extraLarge = RoundedCornerShape(8.dp))) { Column(Modifier.fillMaxSize()) {
        if (page.value == "programs") Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("SM 10-day", style = MaterialTheme.typography.headlineSmall, color = SmBlue, fontWeight = FontWeight.Black)
            if (message.value.isNotBlank()) Notice(message.value)
            // With no selected class the notice is set first, then the current batch is loaded if
            // there is one.
            PrimaryBlockButton("Check for content updates") { work { current.value?.let { load(it) } ?: run { message.value = "Choose an SM class while online"; batch.value?.let { load(it) } } } }
            // With no batch the screen is treated as an open class.
            val lifecycle = batch.value?.let(SmContentControls::phase) ?: SmLifecycle.CLASS_OPEN
            val downloadedDay = current.value?.let { SmContentControls.downloadedDay(it.getInt("day"), lifecycle) } ?: 1
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(batch.value?.optString("name") ?: "SM class will appear here.", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                batch.value?.let { selected ->
                    Text("Dates: ${selected.optString("startDate")} – ${selected.optString("endDate")} · ${SmContentControls.phaseLabel(lifecycle)}", style = MaterialTheme.typography.bodyMedium, color = InkMuted)
                    Text(SmProgramText.dayTitle(downloadedDay), color = InkMuted)
                    Text(SmProgramText.dayFocus(downloadedDay), fontWeight = FontWeight.Bold)
                    Text(SmProgramText.dayObjectives(downloadedDay), style = MaterialTheme.typography.bodyMedium, color = InkMuted)
                    Text("Homework: " + SmProgramText.dayPreClassHomework(downloadedDay), style = MaterialTheme.typography.bodyMedium, color = InkMuted)
                    Text("Active day $downloadedDay · Downloaded up to day $downloadedDay", color = InkMuted, fontWeight = FontWeight.Bold)
                    if (overview.value.optString("state") == "classOver" || lifecycle != SmLifecycle.CLASS_OPEN)
                        Text(SmContentControls.lifecycleNotice(lifecycle), style = MaterialTheme.typography.bodyMedium, color = GoldWarm, fontWeight = FontWeight.Black)
                }
            } }
            if (overview.value.optString("state") == "classOver" || (lifecycle != SmLifecycle.CLASS_OPEN && current.value != null))
                ContentHistoryScreen(activity, gateway, db, owner, records, onSaved)
            PrimaryBlockButton(if (current.value == null) "Waiting for a class" else "Open the day content") { page.value = "stream" }
            if (gateway.role == PlatformRole.Company || gateway.role == PlatformRole.Manager || gateway.role == PlatformRole.Teacher) Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Previous classes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                // Keyed on the JSON text, so the list is rebuilt only when the detail content
                // changes. Only entries of kind "sm" are kept, ordered by their startDate text.
                val classes = remember(detail.value?.toString()) { detail.value?.optJSONArray("classes")
                    ?.let { a -> ArrayList<JSONObject>(a.length()).also { for (i in 0 until a.length()) it += a.getJSONObject(i) } }
                    ?.filter { it.getString("kind") == "sm" }?.sortedBy { it.optString("startDate") } ?: emptyList() }
                val selected = current.value
                // The active day is never below 1, even if the stored day is 0.
                val activeDay = selected?.getInt("day")?.coerceAtLeast(1) ?: 1
                // One above the highest class number, e.g. classes 3 and 5 give 6; with no classes
                // the financial year is used instead.
                val nextNumber = classes.maxOfOrNull {SmClassHistory.classNumber(it.optString("name")) }
                    ?.plus(1)
                    ?: (financialYear.intValue.takeIf { it > 0 } ?: SmClassHistory.financialYear(LocalDate.now()))
                // Days left are 10 minus the days already run, e.g. active day 1 gives 10, day 4
                // gives 7, day 10 or later gives 1.
                val idealSchedule = selected?.let { current ->
                    SmScheduleGenerator.generate(
                        classes.mapNotNull{it.optString("startDate").takeIf(String::isNotBlank)}, nextNumber,
                        current.optString("startDate").takeIf(String::isNotBlank) ?: today(),
                        10 - (activeDay - 1).coerceIn(0, 9), clearanceReady = lifecycle == SmLifecycle.AWAITING_NEXT_START)
                }
                val displayClasses = classes.map { previous ->
                    val savedDays = previous.optJSONArray("days")?.length()?.coerceIn(0, 10) ?: 0
                    // The selected class reports its active day, a retained class reports its
                    // saved days, and any other class reports null.
                    val reached = when {
                        selected?.optInt("batchId") == previous.optInt("batchId") -> activeDay
                        SmClassHistory.retained(previous, today()) -> savedDays
                        else -> null
                    }
                    // Only the selected class shows an end date; the others read "in Completed
                    // Classes".
                    val retainedUntil = if (selected?.optInt("batchId") == previous.optInt("batchId")) previous.optString("endDate") else null
                    val days = reached?.let {
                        "Days $it of 10 available${retainedUntil?.let { " until $it" } ?: " in Completed Classes"}"
                    }
                    Triple(previous, days, reached)
                }
                // A class with no reachable days is hidden only when it ends today.
                val visibleClasses = displayClasses.filter { (previous, _, reached) ->
                    reached != null || SmClassLifecycle.endsOn(previous.optString("endDate")) != java.time.LocalDate.now()
                }
                ClassHistoryOperations(activity, visibleClasses, nextNumber, onOpen = { row -> work { load(row) }; page.value = "stream" },
                    onDelete = { batchId, reason -> work { gateway.deleteClass(batchId, reason) } },
                    onRestore = { batchId -> work { gateway.restoreClass(batchId) } },
                    onEdit = { batchId, startDate, endDate, timing -> work {
                        // Only the dates and timing are passed here; a blank date is sent as null.
                        gateway.updateClass(batchId, null, null, null, null, null, null, null, null, null, null, null, null,
                            startDate.takeIf(String::isNotBlank), endDate.takeIf(String::isNotBlank), timing)
                    } },
                    onConfirmNextStart = if (lifecycle == SmLifecycle.AWAITING_NEXT_START && selected != null) { { startDate, cohortMembers ->
                        scope.launch {
                            // Continues only when request returns true.
                            if (!request(activity, gateway, db, owner, busy, message) {}) return@launch
                            // After confirming, the new current batch is fetched and loaded so the
                            // local copy follows the next class.
                            runCatching { gateway.confirmNextStart(selected.getInt("batchId"), startDate, cohortMembers); batch.value=gateway.currentBatch(); batch.value?.let { load(it) } }
                                .onSuccess { message.value = "Next SM class set for $startDate. Students and trainers are attached immediately." }
                                .onFailure { message.value = it.message ?: "The clearance date was not confirmed" }
                        }
                    } } else null, ideal = idealSchedule)
                if (lifecycle == SmLifecycle.AWAITING_NEXT_START && selected != null) Text("Duplicate target masters cannot be confirmed. New-class compulsory and preselected elective rules are applied server-side.",
                    color = InkMuted, style = MaterialTheme.typography.bodySmall)
                // Creating is blocked while the next start awaits confirmation or while any SM
                // class ends today or later.
                val canCreateClass = lifecycle != SmLifecycle.AWAITING_NEXT_START && classes.none {
                    SmClassLifecycle.endsOn(it.optString("endDate")) >= SmClassHistory.today()
                }
                Button(onClick = {
                    if (canCreateClass) work {
                        gateway.createClass(
                            null,SmClassHistory.name(CourseType.SM,nextNumber, null,null),null,SmClassHistory.today(),null,null,null,null,null,SmClassHistory.trainingMode(financialYear.intValue.takeIf{it>0}?:SmClassHistory.financialYear(
                                SmClassHistory.today())),SmCfv1.TOTAL_DAYS,null,null,null)
                    }
                }, enabled=canCreateClass, colors = ButtonDefaults.buttonColors(GoldWarm,Color.Black), shape=RoundedCornerShape(8.dp), modifier=Modifier.fillMaxWidth()) { Icon(Icons.Outlined.Add,contentDescription=null); Text("Create next class") }
                // A year label containing '/' shows the fixed timing read-only instead of a date
                // picker.
                if ('/' in SmClassHistory.yearLabel(financialYear.intValue)) {
                    OutlinedTextField(overview.value.optJSONObject("smSchedule")?.optString("longTermTimingText") ?: "",{},label={Text("Office-title fixed future timing")},modifier=Modifier.fillMaxWidth(),singleLine=true,readOnly=true)
                } else RequiredDateField("Start date", overview.value.optJSONObject("smSchedule")?.optString("longTermTimingText") ?: "", { scope.launch {
                    if(!request(activity,gateway,db,owner,busy,message){})return@launch
                    runCatching{gateway.createClass(null,SmClassHistory.name(CourseType.SM,nextNumber),null,SmClassHistory.financialYearStart(financialYear.intValue.takeIf{it>0}?:SmClassHistory.financialYear(
                        SmClassHistory.today())),it,null,null,null,null,null,SmClassHistory.trainingMode(financialYear.intValue.takeIf{it>0}?:SmClassHistory.financialYear(
                        SmClassHistory.today())),SmCfv1.TOTAL_DAYS,null,null,null); overview.value=gateway.overview()}
                        .onSuccess{message.value="The certainty rule for the selected financial year (13 days before or 45 days after) was applied."}
                        .onFailure{message.value=it.message ?: "The office standard week could not be computed"}
                } }, "Fixed office start", enabled = canCreateClass && busy.value.not(), optional = true)
                Text("The sequence remains continuous across restart, holiday and qualification; the start date and publication limit to the fixed office plan are set when creating the next class.", style = MaterialTheme.typography.bodySmall, color = InkMuted)
            } }
            // Booking is offered to every role except Company and Teacher.
            if (gateway.role != PlatformRole.Company && gateway.role != PlatformRole.Teacher) {
                RequiredDateField("Start date", overview.value.optJSONObject("smSchedule")?.optString("longTermTimingText") ?: "", { scope.launch { 
                    if(!request(activity,gateway,db,owner,busy,message){})return@launch; runCatching{val result = gateway.reserveSeat(null,it); overview.value=gateway.overview(); batch.value=gateway.currentBatch(); result}
                        .onSuccess{message.value = if(it!="classFull")"Accepted" else "All class seats filled!"}.onFailure{message.value=it.message?:"Booking failed"}
                } }, "Book a class", enabled = !busy.value)
            }
        }
        else { val selected = current.value ?: batch.value?.let { row ->
            JSONObject().put("batchId", row.getInt("id")).put("day", row.optInt("currentDay", 1)).put("kind", "sm")
        }
            NativeSmLiveScreen(activity, gateway,selected!!.getInt("batchId"), selected.getInt("day"), { page.value = "programs" }, { page.value = "payments" }) }
    } }
}
