/*
 * Shows SM training programmes, classes and class pages in Compose, reads them from a
 * ProgramGateway or FieldApiClient, keeps copies in FieldDatabase snapshots for offline use, and
 * queues participant and media edits for background sync. The public SmTrainingWorkspace
 * composable creates the state holders (overview, batch, current class, class detail, download
 * time, page name, financial year, busy flag, message). It passes them by reference down through
 * SmTrainingWorkspace.page, SmTrainingWorkspacePage and the small click helpers, which change
 * them, mostly inside launched coroutines. The page string decides what renders: "stream" and
 * "control" are handled first, the field pages go to SmTrainingWorkspacePage, and any other name
 * reaches the live screen. Class details come from load, which tries the network and falls back to
 * the stored copy. Each participant and media edit goes through saveToQueue, which refuses to
 * write unless a class is open and its downloaded configuration allows capture.
 */
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * Main workspace screen for one owner. It creates every state holder here and hands them on by
 * reference, so a change made by a helper or a launched block recomposes this function and can
 * switch the page it shows.
 */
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
    // Holders remembered with the owner key start empty again when the owner changes. The download
    // time, page, financial year, busy flag and message are remembered without a key, so they
    // carry over to the new owner.
    val overview = remember(owner) { mutableStateOf(JSONObject()) }
    val batch = remember(owner) { mutableStateOf<JSONObject?>(null) }
    val current = remember(owner) { mutableStateOf<JSONObject?>(null) }
    val detail = remember(owner) { mutableStateOf(JSONObject()) }
    val classDetails = remember(owner) { mutableStateMapOf<Int, JSONObject>() }
    // Time in milliseconds of the last completed load; 0 means nothing has been downloaded in this
    // composition. The effect below compares it with record acknowledgement times.
    val downloaded = remember { mutableLongStateOf(0L) }
    val page = remember { mutableStateOf("programs") }
    // A financial year of 0 means none is known yet. The busy flag is set by work while a block
    // runs, and pages use it to disable their buttons.
    val financialYear = remember { mutableIntStateOf(0) }; val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // A batch row holds the batch under "id" and the day under "currentDay"; a class row, as load
    // and the stream page read it, holds them under "batchId" and "day".
    fun classRow(batch: JSONObject) = JSONObject().put("batchId", batch.getInt("id")).put("day", batch.optInt("currentDay", 1)).put("kind", "sm")
    // Stores the selected class locally and downloads its content for offline use.
    suspend fun load(row: JSONObject) {
        // The row becomes the open class before the download starts, so a failed sync still leaves
        // it selected. The projection is written under "sm-class-<batchId>", for example
        // "sm-class-7", which is the same key ClassAdministration.summary reads back a few lines
        // later.
        current.value = row
        db.upsertProjection(owner, "sm-class", row.getInt("batchId"), row)
        // The contents download one kind after another, and the first exception leaves load. In
        // that case the download time, the class detail and the backup below are not updated.
        sync(activity, api, db, owner,
            listOf("sm-stream", "sm-quiz", "sm-practical", "sm-attendance", "sm-report", "sm-student-payment")
        )
        // Stamped only after every kind downloaded, so the effect keyed on newestRecord compares
        // against the last complete download.
        downloaded.longValue = System.currentTimeMillis()
        // The detail read here is the row stored above under "sm-class-<batchId>", or an empty
        // object when none is stored. It is also cached in classDetails under the batch id.
        detail.value = ClassAdministration(db, owner).summary(row.getInt("batchId"))
        classDetails[row.getInt("batchId")] = detail.value
        // runCatching discards any failure of the file copy, so load still counts as successful
        // when the backup cannot be written.
        runCatching { FieldBackups.createOfflineBackup(activity, owner) }
    }
    // Runs the block in the composition's coroutine scope. busy is true while it runs, and the
    // message is cleared first. Any failure becomes the message, or "Offline data is read-only"
    // when the exception has no message. busy is set back to false after runCatching returns.
    fun work(block: suspend () -> Unit) { scope.launch {
        busy.value = true; message.value = ""
        runCatching { block() }.onFailure { message.value = it.message ?: "Offline data is read-only" }
        busy.value = false
    } }
    // Online, it fetches the overview and the current batch and stores the overview as projection
    // id 0, which gives the key "sm-overview-0". Offline, it only sets the read-only message and
    // keeps the state it already holds.
    suspend fun refresh() {
        if (isOnline(activity)) {
            overview.value = gateway.overview(); batch.value = gateway.currentBatch()
            // optInt with the old value as default keeps the known year when the overview has no
            // "financialYear". For example, a stored 2024 stays 2024.
            financialYear.intValue = overview.value.optInt("financialYear", financialYear.intValue)
            db.upsertProjection(owner, "sm-overview", 0, overview.value)
        } else message.value = "Offline data is read-only"
    }
    // Runs once for each owner. The first refresh happens through work, so busy and message
    // reflect it.
    LaunchedEffect(owner) { work { refresh() } }
    // The latest acknowledgement time among the records, or 0 when the list is empty.
    val newestRecord = records.maxOfOrNull { it.acknowledgedAt } ?: 0L
    // Reruns whenever the newest acknowledgement changes. It reloads the open class only when an
    // acknowledgement is newer than the last download and the device is online. Exceptions are
    // swallowed, so a failed reload keeps the old state without showing a message.
    LaunchedEffect(newestRecord) {
        if (newestRecord > downloaded.longValue && current.value != null && isOnline(activity)) {
            try { load(current.value!!) } catch (e: Exception) { }
        }
    }
    // The system back action is taken over on every page except "programs", and it returns there
    // directly.
    BackHandler(enabled = page.value != "programs") { page.value = "programs" }
    // The stream page needs an open class, because the non-null assertion throws when none is set.
    // The return ends the composable here, so nothing below is drawn.
    if (page.value == "stream") { val row = current.value!!; NativeSmLiveScreen(activity, gateway, row.getInt("batchId"), row.getInt("day"), { page.value = "programs" }, { page.value = "payments" }); return }
    if (page.value == "control") {
        // The summary is remembered per class row. It stays null until the fetch below completes,
        // and ClassOperations is shown only after that.
        val row = current.value!!; var summary by remember(row) { mutableStateOf<ClassSummary?>(null) }
        LaunchedEffect(row) { work { summary = gateway.classSummary(row.getInt("batchId")) } }
        // Going back also refreshes the overview, so changes made on the control screen show up on
        // the programme list.
        Column(Modifier.fillMaxSize()) { TextButton(onClick = { page.value = "programs"; work { refresh() } }, shape = RoundedCornerShape(8.dp)) { Text("Back to SM training") }; if (message.value.isNotBlank()) Notice(message.value)
            // Saving a class updates its settings and then writes the content of each of the
            // SmCfv1.TOTAL_DAYS days. Days missing from the edited list are sent with null fields.
            // For example, with 7 edited days, days 8 to 10 go out as nulls. Afterwards the
            // summary is fetched again and the overview is refreshed.
            summary?.let { ClassOperations(activity, it, true, gateway, records, { text -> message.value = text }, { selected -> work {
                gateway.updateClass(selected.id, null, selected.displayName, selected.supportPlan, selected.programText, selected.pinnedMessage, selected.trainerParticipantId,
                    selected.supportPhone, selected.supportEmail, selected.googleDriveFolderName, selected.googleDriveFolderId, selected.participantLimit, selected.days.size)
                (0 until SmCfv1.TOTAL_DAYS).forEach { day -> val selectedDay = selected.days.getOrNull(day); gateway.saveContent(selected.id, day + 1,
                    selectedDay?.focus, selectedDay?.preClassHomework, selectedDay?.objectives, selectedDay?.points, selectedDay?.qa, selectedDay?.mcqText,
                    selectedDay?.mcqAnswerKey, selectedDay?.practicalText, selectedDay?.reflectionHomeworkText, selectedDay?.onlineSessions) }
                // Fetched after every write, so the screen shows what the gateway now holds.
                summary = gateway.classSummary(selected.id)
                refresh()
            } }, { page.value = "payments" }) }
        }
        // Ends composition for the control page, the same way the stream page does.
        return    }
    // Local theme for the workspace: SM blue as primary, a green secondary container and 8 dp
    // extra-large shapes. It applies only to content drawn inside this block.
    MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(primary = smBlue, secondaryContainer = Color(0xFFEAF6EB), onSecondaryContainer = smGreen, onSurface = smNavy), shapes = MaterialTheme.shapes.copy(extraLarge = RoundedCornerShape(8.dp))) { Column(Modifier.fillMaxSize()) {
        // The field version's pages come first; "programs" is its programme list, so the SM 10-day
        // page below is not reached from here.
        if (page.value in listOf("programs", "summary", "classes", "location", "participants", "media")) SmTrainingWorkspace.page(scope, activity, api, db, owner, current, detail, classDetails, records, onSaved, page, busy, message, overview, batch, financialYear, downloaded, gateway) else
        if (page.value == "programs") Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("SM 10-day", style = MaterialTheme.typography.headlineSmall, color = smBlue, fontWeight = FontWeight.Black)
            if (message.value.isNotBlank()) Notice(message.value)
            // With an open class, this reloads it. Otherwise it sets the "Choose an SM class"
            // message and, when a batch is known, loads a class row built from that batch. If that
            // load fails, work replaces the message with the error.
            PrimaryBlockButton("Check for content updates") { work { current.value?.let { load(it) } ?: run { message.value = "Choose an SM class while online"; batch.value?.let { load(classRow(it)) } } } }
            // With no batch known, the lifecycle defaults to CLASS_OPEN.
            val lifecycle = batch.value?.let(SmContentControls::phase) ?: SmLifecycle.CLASS_OPEN
            // The shown day is 1 when no class is open. It is the class day clamped to 1..10, or
            // all 10 days once the batch awaits its next start.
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
                    // The lifecycle notice appears when the overview reports "classOver" or the
                    // batch has left CLASS_OPEN. Either condition is enough.
                    if (overview.value.optString("state") == "classOver" || lifecycle != SmLifecycle.CLASS_OPEN)
                        Text(SmContentControls.lifecycleNotice(lifecycle), style = MaterialTheme.typography.bodyMedium, color = GoldWarm, fontWeight = FontWeight.Black)
                }
            } }
            // The history notice needs either the overview's "classOver" state, or a non-open
            // lifecycle together with an open class.
            if (overview.value.optString("state") == "classOver" || (lifecycle != SmLifecycle.CLASS_OPEN && current.value != null))
                ContentHistoryScreen(activity, gateway, db, owner, records, onSaved)
            // Without an open class the button only shows "Waiting for a class", and clicking it
            // does nothing.
            PrimaryBlockButton(if (current.value == null) "Waiting for a class" else "Open the day content") { if (current.value != null) page.value = "stream" }
            // The previous-classes card is drawn only for the Company, Manager and Teacher roles.
            if (gateway.role == PlatformRole.Company || gateway.role == PlatformRole.Manager || gateway.role == PlatformRole.Teacher) Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Previous classes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                // Recomputed only when the text of the class detail changes. It keeps the rows
                // whose kind is "sm" and sorts them by their start date string, which matches date
                // order for yyyy-mm-dd values.
                val classes = remember(detail.value?.toString()) { detail.value?.optJSONArray("classes")
                    ?.let { a -> ArrayList<JSONObject>(a.length()).also { for (i in 0 until a.length()) it += a.getJSONObject(i) } }
                    ?.filter { it.getString("kind") == "sm" }?.sortedBy { it.optString("startDate") } ?: emptyList() }
                val selected = current.value
                // The open class's day, raised to at least 1; 1 when no class is open.
                val activeDay = selected?.getInt("day")?.coerceAtLeast(1) ?: 1
                // The next class number is one more than the highest trailing number in the names.
                // For example, "SM 3" and "SM 5" give 6. With no classes at all, it falls back to
                // the known financial year, or the year computed from today.
                val nextNumber = classes.maxOfOrNull {SmClassHistory.classNumber(it.optString("name")) }
                    ?.plus(1)
                    ?: (financialYear.intValue.takeIf { it > 0 } ?: SmClassHistory.financialYear(LocalDate.now()))
                // Built only when a class is open. The schedule covers the days still ahead: for
                // an active day of 4, 10 - 3 = 7 consecutive dates. They start from the class's
                // start date, or today when the row has none.
                val idealSchedule = selected?.let { current ->
                    SmScheduleGenerator.generate(
                        classes.mapNotNull{it.optString("startDate").takeIf(String::isNotBlank)}, nextNumber,
                        current.optString("startDate").takeIf(String::isNotBlank) ?: today(),
                        10 - (activeDay - 1).coerceIn(0, 9), clearanceReady = lifecycle == SmLifecycle.AWAITING_NEXT_START)
                }
                // Each saved day count is clamped to 0..10. A class without a "days" array counts
                // as 0.
                val displayClasses = classes.map { previous ->
                    val savedDays = previous.optJSONArray("days")?.length()?.coerceIn(0, SmCfv1.TOTAL_DAYS) ?: 0
                    // Reached days: the active day for the open class, the saved day count for a
                    // class whose end date has not passed, and null otherwise. Null hides the Open
                    // button.
                    val reached = when {
                        selected?.optInt("batchId") == previous.optInt("batchId") -> activeDay
                        SmClassHistory.retained(previous, today()) -> savedDays
                        else -> null
                    }
                    // Only the open class shows "until <endDate>". Other reachable classes show
                    // "in Completed Classes".
                    val retainedUntil = if (selected?.optInt("batchId") == previous.optInt("batchId")) previous.optString("endDate") else null
                    val days = reached?.let {
                        "Days $it of 10 available${retainedUntil?.let { " until $it" } ?: " in Completed Classes"}"
                    }
                    Triple(previous, days, reached)
                }
                // Keeps every class with reachable days. It drops the remaining ones only when
                // they end exactly today.
                val visibleClasses = displayClasses.filter { (previous, _, reached) ->
                    reached != null || SmClassLifecycle.endsOn(previous.optString("endDate")) != java.time.LocalDate.now()
                }
                // The page switches to "stream" right away. It does not wait for the launched load
                // to finish.
                ClassHistoryOperations(activity, visibleClasses, nextNumber, onOpen = { row -> work { load(row) }; page.value = "stream" },
                    onDelete = { batchId, reason -> work { gateway.deleteClass(batchId, reason) } },
                    onRestore = { batchId -> work { gateway.restoreClass(batchId) } },
                    onEdit = { batchId, startDate, endDate, timing -> work {
                        // An edit sends only the dates and timing. Every other field goes as null,
                        // and blank dates become null as well.
                        gateway.updateClass(batchId, null, null, null, null, null, null, null, null, null, null, null, null,
                            startDate.takeIf(String::isNotBlank), endDate.takeIf(String::isNotBlank), timing)
                    } },
                    onConfirmNextStart = if (lifecycle == SmLifecycle.AWAITING_NEXT_START && selected != null) { { startDate, cohortMembers ->
                        scope.launch {
                            // The empty block means this only checks the connection. Offline,
                            // request sets the read-only message and the launch stops.
                            if (!request(activity, gateway, db, owner, busy, message) {}) return@launch
                            // After confirming, it fetches the current batch again and loads a
                            // class row built from it, so the next class becomes the open one.
                            runCatching { gateway.confirmNextStart(selected.getInt("batchId"), startDate, cohortMembers); batch.value=gateway.currentBatch(); batch.value?.let { load(classRow(it)) } }
                                .onSuccess { message.value = "Next SM class set for $startDate. Students and trainers are attached immediately." }
                                .onFailure { message.value = it.message ?: "The clearance date was not confirmed" }
                        }
                    } } else null, ideal = idealSchedule)
                // Shown only while the confirmation button can appear, that is, when the batch
                // awaits its next start and a class is open.
                if (lifecycle == SmLifecycle.AWAITING_NEXT_START && selected != null) Text("Duplicate target masters cannot be confirmed. New-class compulsory and preselected elective rules are applied server-side.",
                    color = InkMuted, style = MaterialTheme.typography.bodySmall)
                // A new class can be created only when the batch is not awaiting its next start
                // and no listed class ends today or later. A class without an end date counts as
                // never ending, so it also blocks creation.
                val canCreateClass = lifecycle != SmLifecycle.AWAITING_NEXT_START && classes.none {
                    SmClassLifecycle.endsOn(it.optString("endDate")) >= SmClassHistory.today()
                }
                Button(onClick = {
                    if (canCreateClass) work {
                        // The new class is named from the next number, for example "SM 6". It
                        // starts today, runs SmCfv1.TOTAL_DAYS days, and uses the fixed or dated
                        // mode of the known financial year (or today's year when none is known).
                        gateway.createClass(
                            null,SmClassHistory.name(CourseType.SM,nextNumber, null,null),null,SmClassHistory.today(),null,null,null,null,null,SmClassHistory.trainingMode(financialYear.intValue.takeIf{it>0}?:SmClassHistory.financialYear(
                                SmClassHistory.today())),SmCfv1.TOTAL_DAYS,null,null,null)
                    }
                }, enabled=canCreateClass, colors = ButtonDefaults.buttonColors(GoldWarm,Color.Black), shape=RoundedCornerShape(8.dp), modifier=Modifier.fillMaxWidth()) { Icon(Icons.Outlined.Add,contentDescription=null); Text("Create next class") }
                // A known financial year above 0 has a "/" label, so the long-term timing is shown
                // read-only. With year 0, the start date field is shown instead.
                if ('/' in SmClassHistory.yearLabel(financialYear.intValue)) {
                    OutlinedTextField(overview.value.optJSONObject("smSchedule")?.optString("longTermTimingText") ?: "",{},label={Text("Office-title fixed future timing")},modifier=Modifier.fillMaxWidth(),singleLine=true,readOnly=true)
                } else RequiredDateField("Start date", overview.value.optJSONObject("smSchedule")?.optString("longTermTimingText") ?: "", { scope.launch {
                    if(!request(activity,gateway,db,owner,busy,message){})return@launch
                    // This branch runs only when the known year is 0, so the year always comes
                    // from today's date. A date in February gives the previous calendar year, and
                    // its start is 1 April of that year.
                    runCatching{gateway.createClass(null,SmClassHistory.name(CourseType.SM,nextNumber),null,SmClassHistory.financialYearStart(financialYear.intValue.takeIf{it>0}?:SmClassHistory.financialYear(
                        SmClassHistory.today())),it,null,null,null,null,null,SmClassHistory.trainingMode(financialYear.intValue.takeIf{it>0}?:SmClassHistory.financialYear(
                        SmClassHistory.today())),SmCfv1.TOTAL_DAYS,null,null,null); overview.value=gateway.overview()}
                        .onSuccess{message.value="The certainty rule for the selected financial year (13 days before or 45 days after) was applied."}
                        .onFailure{message.value=it.message ?: "The office standard week could not be computed"}
                } }, "Fixed office start", enabled = canCreateClass && busy.value.not(), optional = true)
                // Fixed explanatory text. It is drawn under the class-creation controls inside the
                // role card.
                Text("The sequence remains continuous across restart, holiday and qualification; the start date and publication limit to the fixed office plan are set when creating the next class.", style = MaterialTheme.typography.bodySmall, color = InkMuted)
            } }
            // Booking is offered to every role except Company and Teacher.
            if (gateway.role != PlatformRole.Company && gateway.role != PlatformRole.Teacher) {
                RequiredDateField("Start date", overview.value.optJSONObject("smSchedule")?.optString("longTermTimingText") ?: "", { scope.launch { 
                    // After a booking the overview and current batch are fetched again. The result
                    // "classFull" shows the full notice, and any other result shows "Accepted".
                    if(!request(activity,gateway,db,owner,busy,message){})return@launch; runCatching{val result = gateway.reserveSeat(null,it); overview.value=gateway.overview(); batch.value=gateway.currentBatch(); result}
                        .onSuccess{message.value = if(it!="classFull")"Accepted" else "All class seats filled!"}.onFailure{message.value=it.message?:"Booking failed"}
                } }, "Book a class", enabled = !busy.value)
            }
        }
        else { val selected = current.value ?: batch.value?.let { classRow(it) }
            // Uses the open class, or else a class row built from the known batch. With neither,
            // the non-null assertion throws.
            NativeSmLiveScreen(activity, gateway,selected!!.getInt("batchId"), selected.getInt("day"), { page.value = "programs" }, { page.value = "payments" }) }
    } }
}

// Read and write helpers for the workspace's observable state, plus a helper that runs a
// suspending block while tracking the busy flag and the message.
@Composable
private fun SmTrainingWorkspace(scope: CoroutineScope) {
    val overview = remember { mutableStateOf<JSONObject?>(null) }
    val batch = remember { mutableStateOf<JSONObject?>(null) }
    val current = remember { mutableStateOf<JSONObject?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val downloaded = remember { mutableLongStateOf(0L) }
    val page = remember { mutableStateOf("") }
    val financialYear = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    fun readOverview(): JSONObject? = overview.value

    fun writeOverview(value: JSONObject?) { overview.value = value }

    fun readBatch(): JSONObject? = batch.value

    // Writes the holder passed in, not the batch holder declared above.
    fun writeBatch(batch: MutableState<JSONObject?>, value: JSONObject?) { batch.value = value }

    fun readCurrent(): JSONObject? = current.value
    fun writeCurrent(value: JSONObject?) { current.value = value }

    fun readDetail(): JSONObject? = detail.value
    fun writeDetail(value: JSONObject?) { detail.value = value }

    fun readDownloaded(): Long = downloaded.longValue
    fun writeDownloaded(value: Long) { downloaded.longValue = value }

    fun readPage(): String = page.value

    // Like writeBatch, this sets the page holder given as an argument.
    fun writePage(page: MutableState<String>, value: String) { page.value = value }

    // Reads the holder passed in rather than the local financialYear.
    fun readFinancialYear(financialYear: MutableIntState): Int {
        return financialYear.intValue
    }

    fun writeFinancialYear(financialYear: MutableIntState, value: Int) { financialYear.intValue = value }

    fun readBusy(): Boolean = busy.value
    fun writeBusy(value: Boolean) { busy.value = value }
    fun readMessage(): String = message.value
    fun writeMessage(value: String) { message.value = value }

    // Cancellation is passed on; any other exception becomes the shown message.
    fun work(block: suspend () -> Unit) {
        // The block runs in the scope passed to the composable, so it lives as long as that scope.
        scope.launch {
            writeBusy(true)
            writeMessage("")
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An exception without a message clears the message, so no notice is shown for it.
                writeMessage(error.message.orEmpty())
            } finally {
                // finally clears busy on success, failure and cancellation alike.
                writeBusy(false)
            }
        }
    }
}

/**
 * Overview loader for a given financial year. It keeps its own overview, message, selected batch
 * and year in local state and defines refresh.
 */
@Composable fun SmTrainingWorkspace(activity: Activity, gateway: ProgramGateway, db: FieldDatabase, owner: String) {
    var overview by remember { mutableStateOf(JSONObject()) }
    var message by remember { mutableStateOf("") }
    var selectedBatch by remember { mutableStateOf<JSONObject?>(null) }
    var financialYear by remember { mutableIntStateOf(0) }

    // Loads the SM overview from the gateway when online, falls back to the cached snapshot
    // otherwise, and then re-selects the current batch from the loaded overview.
    suspend fun refresh() {
        try {
            // Offline, check throws an IllegalStateException, so the cached path below handles it
            // the same way as a failed request.
            check(isOnline(activity))
            // A fresh overview is stored under a per-year key, such as "sm-overview-0" when the
            // year is 0, before it replaces the state.
            overview = withContext(Dispatchers.IO) { gateway.overview(financialYear).also { db.snapshot(owner, "sm-overview-$financialYear", it.toString()) } }
        } catch (error: Exception) {
            // The fallback reads the per-year snapshot first. For year 0 only, it also tries the
            // plain "sm-overview" key. With no snapshot at all, it throws with the original
            // failure as cause.
            val cache = withContext(Dispatchers.IO) {
                db.snapshot(owner, "sm-overview-$financialYear")
                    ?: if (financialYear == 0) db.snapshot(owner, "sm-overview") else null
            } ?: throw IllegalStateException("Connect once to download assigned SM programmes.", error)
            // A snapshot is a pair of the stored JSON text and its save time. The time is shown
            // through dateLabel.
            overview = JSONObject(cache.first)
            message = "Downloaded programmes · ${dateLabel(cache.second)}"
        }
        // Swaps the selected batch for the row with the same id in the loaded overview, and keeps
        // the old object when no row matches.
        selectedBatch = selectedBatch?.let { rows(overview, "batches").firstOrNull { batch -> batch.optInt("id") == it.optInt("id") } } ?: selectedBatch
    }

}

/**
 * Entry point taking a session. The owner key is built from the session user as "<type>:<id>", for
 * example "x:5". A user without an id gives "<type>:0", and a session without a user gives
 * "local".
 */
@Composable
fun SmTrainingWorkspace(
    db: FieldDatabase,
    api: FieldApiClient,
    session: FieldSessionState,
    onChanged: () -> Unit,
) {
    // The cast throws a ClassCastException when the composition's context is not an Activity.
    val activity = LocalContext.current as Activity
    val owner = session.data.optJSONObject("user")?.let { "${it.optString("type")}:${it.optInt("id")}" } ?: "local"
    var currentClass by remember { mutableStateOf<JSONObject?>(null) }
    var classDetail by remember { mutableStateOf<JSONObject?>(null) }
    var downloadedAt by remember { mutableLongStateOf(0L) }
    val classDetails = remember { mutableStateMapOf<Int, JSONObject>() }
}

    // Loads one class's details, preferring a fresh copy from the network and falling back
    // to the stored copy when that fails.
    private suspend fun load(activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, row: JSONObject) {
        // The delegated variables write through to the holders passed in, so the assignments at
        // the end update the caller's state.
        var currentClass by current; var classDetail by detail; var downloadedAt by downloaded
        val id = row.getInt("classId")
        // The stored copy is keyed per class, for example "native-class-12" for class id 12.
        val key = "native-class-$id"
        val result = try {
            // Offline, check throws, and control goes to the cached copy in the same way as a
            // failed request.
            check(isOnline(activity))
            val fresh = withContext(Dispatchers.IO) {
                api.request(Programme.SM, "class_details", JSONObject().put("classId", id))
            }
            // The fresh copy is stored before the state changes, so a later offline load finds it.
            // Its time is the moment of download.
            withContext(Dispatchers.IO) { db.snapshot(owner, key, fresh.toString()) }
            fresh to System.currentTimeMillis()
        } catch (error: Exception) {
            val cached = withContext(Dispatchers.IO) { db.snapshot(owner, key) }
            // Without a stored copy the load fails. The message includes the original error text,
            // or nothing when that text is missing.
            if (cached == null) throw IllegalStateException("Download this class online before entering data offline. ${error.message ?: ""}")
            // A stored copy keeps the time it was saved, so the download time reflects that save
            // and not now.
            JSONObject(cached.first) to cached.second
        }
        // All four values change together only after a result exists. A failed load leaves the
        // previously open class untouched.
        currentClass = row; classDetail = result.first; classDetails[id] = result.first; downloadedAt = result.second
    }

/**
 * Groups the queue save, the back mapping, click handlers that take state holders, and the page
 * entry that draws SmTrainingWorkspacePage.
 */
internal object SmTrainingWorkspace {

    // Stamps the payload with the open class and stores it locally for background sync.
    suspend fun saveToQueue(
        activity: Activity,
        db: FieldDatabase,
        owner: String,
        current: MutableState<JSONObject?>,
        detail: MutableState<JSONObject>,
        message: MutableState<String>,
        onSaved: () -> Unit,
        kind: RecordKind,
        payload: JSONObject,
        base: String = "",
        id: String? = null,
    ) {
        // Needs an open class and a downloaded "class" configuration. checkNotNull throws with the
        // quoted text, and callers show that text as their message.
        val row = checkNotNull(currentRow(current)) { "Open a class first." }
        val batchState = checkNotNull(detailState(detail).optJSONObject("class")) {
            "Download class configuration first."
        }
        // Missing flags read as false, so a configuration without "canCapture" counts as
        // read-only, the same as one with "paidLocked" true.
        require(batchState.optBoolean("canCapture") && !batchState.optBoolean("paidLocked")) {
            "This class is read-only. Refresh its current status."
        }
        // Participant and participant-delete records also need "canEditParticipants". Other kinds
        // skip this check.
        require(
            kind !in listOf(RecordKind.PARTICIPANT, RecordKind.PARTICIPANT_DELETE) ||
                batchState.optBoolean("canEditParticipants")
        ) {
            "Participant changes are disabled for this class."
        }
        // The caller's payload is changed in place: it gains the class, batch, day and title of
        // the open row and an ISO-8601 capture time.
        payload
            .put("classId", row.getInt("classId"))
            .put("batchId", row.getInt("batchId"))
            .put("day", row.getInt("day"))
            .put("batchRef", row.optString("title"))
            .put("capturedAt", Instant.now().toString())
        // The dependencies are computed against the owner's SM records already stored, before this
        // one is saved.
        withContext(Dispatchers.IO) {
            val existing = db.records(owner, Programme.SM)
            db.saveForSync(
                owner,
                Programme.SM,
                kind,
                payload,
                id,
                base,
                NativeQueue.dependencies(existing, kind, payload, id),
            )
        }
        // Sync is scheduled after the record is stored, so the worker can find it.
        FieldSyncWorker.schedule(activity)
        onSaved()
        // The success message is set last, after the caller's onSaved callback has run.
        setMessage(message, "Saved on this device · automatic sync when connected.")
    }

    /**
     * Back mapping: location and classes go to summary, stream goes to participants, summary goes
     * to programs, and any other page goes to classes.
     */
    private fun goBack(page: MutableState<String>) {
        setPage(
            page,
            when (currentPage(page)) {
                "location" -> "summary"
                "stream" -> "participants"
                "classes" -> "summary"
                "summary" -> "programs"
                else -> "classes"
            },
        )
    }

    fun onBackClick(page: MutableState<String>) {
        goBack(page)
    }

    fun onMediaClick(page: MutableState<String>) {
        setPage(page, "media")
    }

    fun onClassesClick(page: MutableState<String>) {
        setPage(page, "classes")
    }

    private fun control(control: MutableState<ClassSummary>): ClassSummary = control.value

    fun setControl(control: MutableState<ClassSummary>, summary: ClassSummary) {
        control.value = summary
    }

    /**
     * Reloads the overview of the current financial year through work and then returns to the
     * programme list.
     */
    fun onStartClick(
        activity: Activity,
        gateway: ProgramGateway,
        financialYear: MutableIntState,
        db: FieldDatabase,
        owner: String,
        overview: MutableState<JSONObject?>,
        message: MutableState<String>,
        batch: MutableState<JSONObject?>,
        page: MutableState<String>,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
    ) {
        work(scope, busy, message) {
            startWorkFlow(activity, gateway, financialYear, db, owner, overview, message, batch, page)
        }
    }

    fun onMessage(message: MutableState<String>, text: String) {
        setMessage(message, text)
    }

    // Keeps the refreshed class summary and reloads the overview in the background.
    fun onSummaryRefreshed(
        control: MutableState<ClassSummary>,
        activity: Activity,
        gateway: ProgramGateway,
        financialYear: MutableIntState,
        db: FieldDatabase,
        owner: String,
        overview: MutableState<JSONObject?>,
        message: MutableState<String>,
        batch: MutableState<JSONObject?>,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        fresh: ClassSummary,
    ) {
        // The new summary is kept at once. The overview reload runs afterwards in the launched
        // block.
        setControl(control, fresh)
        work(scope, busy, message) {
            applyFreshSummary(activity, gateway, financialYear, db, owner, overview, message, batch)
        }
    }

    fun onSummaryMediaClick(page: MutableState<String>) {
        setPage(page, "media")
    }

    /**
     * Draws the field pages inside PageColumn. The flag passed is true for the three list pages
     * (programs, summary and classes).
     */
    @Composable
    fun page(
        scope: CoroutineScope,
        activity: Activity,
        api: FieldApiClient,
        db: FieldDatabase,
        owner: String,
        current: MutableState<JSONObject?>,
        detail: MutableState<JSONObject>,
        classDetails: SnapshotStateMap<Int, JSONObject>,
        records: List<FieldRecord>,
        onSaved: () -> Unit,
        page: MutableState<String>,
        busy: MutableState<Boolean>,
        message: MutableState<String>,
        overview: MutableState<JSONObject>,
        batch: MutableState<JSONObject?>,
        financialYear: MutableIntState,
        downloaded: MutableLongState,
        gateway: ProgramGateway,
    ) {
        PageColumn(page.value in listOf("programs", "summary", "classes")) {
            // Forwards every holder to pageContent, which calls SmTrainingWorkspacePage on this
            // column's scope.
            pageContent(
                scope, activity, overview, gateway, db, owner, batch, api, current, detail,
                classDetails, records, onSaved, page, busy, message, financialYear, downloaded, this,
            )
        }
    }
}

// Column content of the training workspace: shows the section for the selected page
// (programmes, summary, classes, location, participants, media).
@Composable
internal fun ColumnScope.SmTrainingWorkspacePage(
    pageState: MutableState<String>,
    overviewState: MutableState<JSONObject>,
    financialYearState: MutableIntState,
    batchState: MutableState<JSONObject?>,
    detailState: MutableState<JSONObject>,
    currentState: MutableState<JSONObject?>,
    classDetails: SnapshotStateMap<Int, JSONObject>,
    downloadedState: MutableLongState,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    scope: CoroutineScope,
    gateway: ProgramGateway,
    api: FieldApiClient,
    activity: Activity,
    db: FieldDatabase,
    owner: String,
    records: List<FieldRecord>,
    onSaved: () -> Unit
) {
    // The button back to the programme list is hidden on that list itself.
    if (pageState.value != "programs") OutlinedButton(onClick = { pageState.value = "programs" }, shape = RoundedCornerShape(8.dp)) { Text("Programmes") }
if (busyState.value) LinearProgressIndicator(Modifier.fillMaxWidth())
if (messageState.value.isNotBlank()) Notice(messageState.value)
val overview = overviewState.value
val classes = rows(overview, "classes")
// Classes of the selected batch are those whose "batchId" matches the batch's "id". With no batch
// selected the list is empty.
val batchClasses = classes.filter { it.optInt("batchId") == batchState.value?.optInt("id") }
// On the programme list, choosing a year stores it and reloads that year's overview. Opening a
// batch loads one of its classes, and tapping a class row loads that class.
when (pageState.value) {
"programs" ->
SmBatchList(
overview = overview,
busy = busyState.value,
onSelect = {
financialYearState.intValue = it
onYearSelected(financialYearState, activity, gateway, db, owner, overviewState, messageState, batchState, scope, busyState, it)
},
onAction = {
batchState.value = it
onBatchSelected(batchState, overviewState, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, messageState, pageState, scope, busyState, it)
},
onRefresh = {
batchState.value = it
onRowSelected(overviewState, batchState, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, pageState, scope, busyState, messageState, it)
}
)
"summary" -> {
// The summary page expects a selected batch; the non-null assertion throws without one.
val batch = batchState.value!!
SmSectionHeader("Manage Program", Icons.Outlined.FactCheck)
Text(batch.optString("title"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
Text(batch.optString("dateFrom") + " – " + batch.optString("dateTo"))
SmActionRow(
"Program Location",
batch.optString("venue"),
Icons.Outlined.Apartment,
smGreen
) { pageState.value = "location" }
// Loads the first active class of the batch, or else its first class, and then opens participants.
SmActionRow(
"Participants",
batch.optInt("participants").toString() + " enrolled participants",
Icons.Outlined.Groups,
smBlue
) { openParticipants(batchClasses, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, pageState, scope, busyState, messageState) }
// The scheme row appears only when an already downloaded class of this batch allows schemes.
// Classes not yet loaded into classDetails do not count.
if (batchClasses.any { classDetails[it.optInt("classId")]?.optJSONObject("configuration")?.optBoolean("allowSchemes") == true })
SmActionRow(
"Scheme Registrations",
"Add or review scheme registrations",
Icons.Outlined.Verified,
smGreen
) { schemes(batchClasses, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, pageState, scope, busyState, messageState) }
SmActionRow(
"Class Execution",
batchClasses.size.toString() + " classes in this programme",
Icons.Outlined.FactCheck,
Color(0xFF7145BE)
) { pageState.value = "classes" }
if (batch.optInt("running") > 0) Text("● Running classes have pending work", color = Color(0xFF86600D), fontSize = 12.sp)
SmCounts(batch)
// Run loads the first class of the batch that has a "dtnbClassId". It does not change the page.
Button(onClick = { runOnProgram(batchClasses, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, messageState, scope, busyState) }, enabled = !busyState.value, shape = RoundedCornerShape(8.dp)) { Text("Run") }
}
"classes" -> {
val batch = batchState.value!!
SectionTitle(batch.optString("title"), "Class Execution")
// The first class marked "canComplete", or null, which disables the completion button.
val completable = batchClasses.firstOrNull { it.optBoolean("canComplete") }
SmCard(Color(0xFFE6EBFF)) {
SmCompletionCard(batchClasses, completable, currentState, busyState, pageState)
}
batchClasses.forEach { item ->
val running = item.optString("status") in listOf("Running", "Closed", "Entries pending")
SmCard(if (running) SmRunning else Color.White) {
SmClassCard(
item, classDetails, scope, activity, api, db, owner, currentState, detailState, busyState, downloadedState, pageState, messageState,
runningHighlight = running
)
}
}
}
"location" -> {
val batch = batchState.value!!
SectionTitle("Program Location", batch.optString("venue"))
// The venue comes from the loaded class detail, not from the batch row, so it is empty until a
// class has been loaded.
val venue = detailState.value.optJSONObject("location") ?: JSONObject()
SmCard {
venueAddress(venue)
}
}
"participants", "media" -> {
// Both pages need an open class; the non-null assertion throws without one.
val row = currentState.value!!
val detail = detailState.value
val current = detail.optJSONObject("class") ?: JSONObject()
val config = detail.optJSONObject("configuration") ?: JSONObject()
SectionTitle(if (pageState.value == "participants") "Participants" else "Class Media", row.optString("title") + " · Class " + row.optInt("day"))
// Records are matched to the open class's batch by parsing each stored payload on every
// recomposition.
val classRecords = records.filter { JSONObject(it.payload).optInt("batchId") == row.optInt("batchId") }
// The roster combines downloaded participants and attendance with this device's records, using the
// last download time.
val roster = NativeQueue.roster(
rows(detail, "participants"),
rows(detail, "attendance"),
classRecords,
downloadedState.value
)
// Read-only while busy, or when the downloaded class cannot capture or is locked by payment.
val readOnly = busyState.value || !current.optBoolean("canCapture") || current.optBoolean("paidLocked")
if (readOnly) Notice("Read-only under the downloaded class configuration. Refresh online for current permissions.")
OutlinedButton(onClick = { SmTrainingWorkspace.onClassesClick(pageState) }, enabled = !busyState.value, shape = RoundedCornerShape(8.dp)) { Text("Back") }
if (pageState.value == "participants") {
SmParticipants(
activity, detail, roster, classRecords, readOnly || !current.optBoolean("canEditParticipants"),
{ participant, mode, label -> saveParticipant(participant, mode, label, activity, onSaved, currentState, detailState, db, owner, messageState) },
{ kind, payload, label -> updateParticipant(kind, payload, label, activity, onSaved, currentState, detailState, db, owner, messageState) }
)
// Continues to the live stream when the configuration allows live, and to class media otherwise.
Button(onClick = { smPageFor(config, pageState) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = smYellow, contentColor = Color.Black)) { smContinueLabel(config) }
// Go live is offered only when the downloaded configuration allows live.
if (config.optBoolean("allowLive")) TextButton({ pageState.value = "stream" }, shape = RoundedCornerShape(8.dp)) { Text("Go live") }
} else {
// Media records belong to the open class only
val classMedia = classRecords.filter { JSONObject(it.payload).optInt("classId") == row.optInt("classId") }
SmMedia(
activity, db, owner, detail, classMedia, readOnly,
{ item -> saveMedia(item, detailState, activity, onSaved, currentState, db, owner, messageState) },
{ item -> deleteMedia(item, activity, onSaved, currentState, detailState, db, owner, messageState) }
)
// This button returns to the programme list.
Button({ pageState.value = "programs" }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = smRed)) { Text("Retry") }
}
// Lists every record of the batch not yet synced, with its delivery state and any message.
val uploads = classRecords.filter { it.state != DeliveryState.SYNCED }
uploads.forEach {
Text("${it.kind.title} · ${it.state.title}", color = teal, fontSize = 12.sp)
if (it.message.isNotBlank()) Text(it.message, color = smRed, fontSize = 12.sp)
}
}
}
// Bottom space at the end of the page column.
Spacer(Modifier.height(65.dp))
}

@Composable
private fun SmActionRow(title: String, subtitle: String, icon: ImageVector, color: Color, click: () -> Unit) {
    Surface(
        onClick = click,
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFFF7F8FA)
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(shape = RoundedCornerShape(12.dp), color = color) {
                Icon(icon, null, Modifier.padding(8.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, color = teal, fontSize = 12.sp)
            }
            Icon(Icons.Outlined.ChevronRight, null, tint = smBlue)
        }
    }
}

// Share of completed items out of the total; 0 when there is no total.
private fun JSONObject.completionRatio(): Float = if (optInt("total") > 0) optInt("completed").toFloat() / optInt("total") else 0f

/**
 * Calls SmTrainingWorkspace.onBackClick through back, which applies the goBack mapping.
 */
private fun onBack(page: MutableState<String>) = back(page)

/**
 * Reloads the overview for the chosen year inside work and stores it for offline use.
 */
private fun onYearSelected(financialYear: MutableIntState, activity: Activity, gateway: ProgramGateway, db: FieldDatabase, owner: String, overview: MutableState<JSONObject>, message: MutableState<String>, batch: MutableState<JSONObject?>, scope: CoroutineScope, busy: MutableState<Boolean>, year: Int) {
    // The year is stored before the fetch, so the block reads the new value; the cached overview
    // is keyed per year, such as "sm-overview-2024".
    setFinancialYear(financialYear, year)
    work(scope, busy, message) {
        val next = gateway.overview(financialYear.intValue)
        db.snapshot(owner, "sm-overview-${financialYear.intValue}", next.toString())
        overview.value = next
        message.value = ""
        // The first batch whose status is not "Cancelled" becomes the selected batch, or null when
        // there is none.
        batch.value = next.optJSONArray("batches")?.objects?.firstOrNull { it.optString("status") != "Cancelled" }
    }
}

private fun onBatchSelected(batch: MutableState<JSONObject?>, overview: MutableState<JSONObject>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, message: MutableState<String>, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, b: JSONObject) {
    work(scope, busy, message) {
        batch.value = b
        // Here classes are matched by the id of their nested "batch" object, compared as strings.
        val rows = overview.value!!.optJSONArray("classes")?.objects.orEmpty().filter {
            it.optJSONObject("batch")?.optString("id") == b.optString("id")
        }
        val active = rows.firstOrNull {
            it.optString("status") in listOf("Running", "Closed", "Entries pending")
        }
        // Preference order: a running, closed or entries-pending class, then a completed one, then
        // the first class. With no classes it throws, and work shows "No classes assigned.".
        val row =
            active ?: rows.firstOrNull { it.optString("status") == "Completed" }
                ?: rows.firstOrNull()
                ?: throw IllegalStateException("No classes assigned.")
        load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
        // Without an active class the page becomes "session". That name is not among the pages
        // handled before the main composable's last branch, so it opens the live screen.
        setPage(page, if (active == null) "session" else "control")
    }
}

private fun onRowSelected(overview: MutableState<JSONObject>, batch: MutableState<JSONObject?>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, row: JSONObject) {
    work(scope, busy, message) {
        load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
        // The batch comes from the row's nested "batch" object, or null when the row has none.
        setBatch(batch, row.optJSONObject("batch"), overview.value!!)
        setPage(page, "control")
    }
}

private fun onLocationClicked(page: MutableState<String>) = setPage(page, "location")

// Loads the first running, closed or pending class (or else the first class) and opens its participants.
private fun participants(rows: List<JSONObject>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) {
    work(scope, busy, message) {
        val row = rows.firstOrNull {
            it.optString("status") in listOf("Running", "Closed", "Entries pending")
        } ?: rows.firstOrNull() ?: throw IllegalStateException("No classes assigned.")
        load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
        setPage(page, "participants")
    }
}

private fun openParticipants(rows: List<JSONObject>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) = participants(rows, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message)

private fun schemes(rows: List<JSONObject>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) = participants(rows, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message)

private fun onClassesClicked(page: MutableState<String>) = setPage(page, "classes")

/**
 * Fails with the dtNB message when no class of the batch has a "dtnbClassId".
 */
private fun runOnProgram(rows: List<JSONObject>, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, message: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) = work(scope, busy, message) {
    val row = rows.firstOrNull { it.optString("dtnbClassId").isNotBlank() }
        ?: throw IllegalStateException("Completion requires a class linked to dtNB.")
    load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
}

@Composable
private fun ColumnScope.venueAddress(venue: JSONObject) {
    // Prints the address parts in this fixed order and skips the blank ones.
    listOf("address", "district", "state", "geolocation").filter { venue.optString(it).isNotBlank() }.forEach { Text(venue.optString(it)) }
}

@Composable
private fun ColumnScope.completionSection(rows: List<JSONObject>, completion: JSONObject?, current: MutableState<JSONObject?>, busy: MutableState<Boolean>, page: MutableState<String>) {
    Text("Batch completion", fontWeight = FontWeight.Bold)
    // Shows the first class's blocker text, or the default instruction when no class has one.
    Text(
        rows.firstOrNull { it.optString("completionBlocker").isNotBlank() }?.optString("completionBlocker") ?: "Complete the required class steps before final completion.",
    )
    Button(
        onClick = remember(current, completion) {
            {
                // The completable class becomes the open class without loading it; the control
                // page then uses it.
                setCurrent(current, completion)
                setPage(page, "control")
            }
        },
        enabled = completion != null && !isBusy(busy),
        shape = RoundedCornerShape(8.dp),
    ) {
        Text("View completion checklist")
    }
}

// Card body for one training class row: its header, details, hint and action buttons.
@Composable
private fun ClassRowContent(row: JSONObject, classDetails: SnapshotStateMap<Int, JSONObject>, scope: CoroutineScope, activity: Activity, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, running: Boolean, busy: MutableState<Boolean>, downloaded: MutableLongState, page: MutableState<String>, message: MutableState<String>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("Class ${row.optInt("day")}", color = smBlue, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text(row.optString("status"), color = if (running) Color(0xFFAD791B) else smGreen, fontWeight = FontWeight.Bold)
    }
    Text(row.optString("date"))
    Text("👥 Participants: ${row.optInt("participants")}    ✓ Registered: ${row.optInt("registrations")}", fontSize = 12.sp)
    Text(if (row.optString("status") == "Scheduled") "○ Class not started" else "✓ Class started", color = smGreen)
    Text(when { row.optString("status") == "Completed" -> "✓ Class ended"; row.optBoolean("venueClosed") -> "✓ Venue closed · entries pending"; else -> "○ Class not ended" })
    val hint = row.optString("hint"); if (hint.isNotBlank()) SmCard(color = Color(0xFFF0F8EC)) { HintContent(row) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Class details loads the class and opens participants. Record loads it and opens media.
        // Both are disabled while busy.
        OutlinedButton({ onClassClick(row, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message) }, Modifier.weight(1f), enabled = !busy.value, shape = RoundedCornerShape(8.dp)) { Icon(Icons.Default.ArrowForward, null); Spacer(Modifier.width(6.dp)); Text("Class details") }
        OutlinedButton({ onRecordClick(row, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message) }, Modifier.weight(1f), enabled = !busy.value, shape = RoundedCornerShape(8.dp)) { Icon(Icons.Default.PlayArrow, null); Spacer(Modifier.width(6.dp)); Text("Record") }
    }
    // Live capture is drawn only when the class's downloaded configuration allows live. It is
    // enabled only when that download also permits capture.
    if (classDetails[row.optInt("classId")]?.optJSONObject("configuration")?.optBoolean("allowLive") == true) Button({ onCaptureClick(row, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message) }, Modifier.fillMaxWidth(), enabled = !busy.value && classDetails[row.optInt("classId")]?.optJSONObject("class")?.optBoolean("canCapture") == true, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(smYellow, Color.Black)) { Text("📷 Live capture") }
    // Enabled when the row can start, end or complete. It is green for start and red otherwise. A
    // click opens the control page without loading the class.
    Button({ onStartEndClick(row, current, page) }, Modifier.fillMaxWidth(), enabled = !busy.value && (row.optBoolean("canStart") || row.optBoolean("canEnd") || row.optBoolean("canComplete")), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(if (row.optBoolean("canStart")) smGreen else smRed)) { StartEndLabel(row) }
}

// Helpers that build the hint, start, continue and counts rows of the training workspace
// and the actions they trigger.
@Composable
internal fun ColumnScope.smHintText(row: JSONObject) {
  Text(row.optString("hint"), fontSize = 13.sp)
}

/** Loads the class row, then switches to the target page. */
private suspend fun smOpenClass(api: FieldApiClient, db: FieldDatabase, owner: String,
  classDetails: SnapshotStateMap<Int, JSONObject>, current: MutableState<JSONObject?>,
  activity: Activity, detail: MutableState<JSONObject>, downloaded: MutableLongState,
  page: MutableState<String>, target: String,
  row: JSONObject) {
  // The page changes only after load returns. A failed load leaves the current page in place.
  load(activity, classDetails, api, db, owner, current, detail, downloaded, row)
  setPage(page, target)
}

/**
 * The three openers differ only in the target page, and each runs inside runWork
 * with busy and message.
 */
private fun smOpenParticipants(scope: CoroutineScope, api: FieldApiClient, db: FieldDatabase,
  owner: String, classDetails: SnapshotStateMap<Int, JSONObject>, current: MutableState<JSONObject?>,
  activity: Activity, detail: MutableState<JSONObject>, downloaded: MutableLongState,
  page: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>,
  row: JSONObject) = runWork(scope, busy, message) {
  smOpenClass(api, db, owner, classDetails, current, activity, detail, downloaded, page,
    "participants", row)
}

private fun smOpenMedia(scope: CoroutineScope, api: FieldApiClient, db: FieldDatabase,
  owner: String, classDetails: SnapshotStateMap<Int, JSONObject>, current: MutableState<JSONObject?>,
  activity: Activity, detail: MutableState<JSONObject>, downloaded: MutableLongState,
  page: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>,
  row: JSONObject) = runWork(scope, busy, message) {
  smOpenClass(api, db, owner, classDetails, current, activity, detail, downloaded, page,
    "media", row)
}

private fun smOpenStream(scope: CoroutineScope, api: FieldApiClient, db: FieldDatabase,
  owner: String, classDetails: SnapshotStateMap<Int, JSONObject>, current: MutableState<JSONObject?>,
  activity: Activity, detail: MutableState<JSONObject>, downloaded: MutableLongState,
  page: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>,
  row: JSONObject) = runWork(scope, busy, message) {
  smOpenClass(api, db, owner, classDetails, current, activity, detail, downloaded, page,
    "stream", row)
}

/**
 * Sets the row as the open class and opens control, with no download.
 */
private fun smSetControl(current: MutableState<JSONObject?>, page: MutableState<String>,
  row: JSONObject) {
  setCurrent(current, row)
  setPage(page, "control")
}

@Composable
private fun RowScope.smStartLabel(row: JSONObject) {
  // The label is chosen in order: start when "canStart", venue closure when "twoStageClosure", end
  // otherwise.
  Text(if (row.optBoolean("canStart")) "Start Class" else if (row.optBoolean("twoStageClosure")) "Close Class at Venue" else "End Class")
}

private fun smStartWork(scope: CoroutineScope, api: FieldApiClient, db: FieldDatabase,
  current: MutableState<JSONObject?>, activity: Activity, detail: MutableState<JSONObject>,
  busy: MutableState<Boolean>, message: MutableState<String>, downloaded: MutableLongState,
  owner: String, classDetails: SnapshotStateMap<Int, JSONObject>,
  row: JSONObject) {
  // smStartBlock is evaluated right here, and its result is what runWork receives.
  runWork(scope, busy, message,
  smStartBlock(row, activity, classDetails, api, db, owner, current, detail, downloaded))
}

/**
 * Live configurations go to the stream page; the others go to media.
 */
private fun smPageFor(config: JSONObject, page: MutableState<String>) {
  setPage(page, if (config.optBoolean("allowLive")) "stream" else "media")
}

@Composable
private fun RowScope.smContinueLabel(config: JSONObject) {
  Text(if (config.optBoolean("allowLive")) "Continue → Live Stream" else "Continue → Class Media")
}

private fun smMediaPage(page: MutableState<String>) {
  setPage(page, "media")
}

private fun smControlPage(page: MutableState<String>) {
  setPage(page, "control")
}

@Composable
private fun RowScope.smEndLabel(row: JSONObject) {
  // Continue label for the end step: venue closure for two-stage classes, end class otherwise.
  Text(if (row.optBoolean("twoStageClosure")) "Continue → Close Class at Venue" else "Continue → End Class")
}

@Composable
private fun SmCounts(b: JSONObject) {
  Text("✓ ${b.optInt("completed")} completed     ◉ ${b.optInt("running")} running", color = smGreen, fontWeight = FontWeight.Bold)
  // Scheduled is the total minus completed and running, floored at 0. A total of 10 with 6
  // completed and 3 running gives 1, and 5 with 4 and 3 gives 0.
  Text("◷ ${(b.optInt("total") - b.optInt("completed") - b.optInt("running")).coerceAtLeast(0)} scheduled", color = teal)
  // The progress lambda is remembered per batch object. It reads the completion ratio, for example
  // 6 of 10 gives 0.6.
  val progress = remember(b) { { b.completionRatio() } }
  LinearProgressIndicator(progress, Modifier.fillMaxWidth(), color = smGreen, trackColor = smYellow)
}

// Readers and writers of the workspace's state holders, the JSONArray rows and the start block.
private fun back(page: MutableState<String>) = SmTrainingWorkspace.onBackClick(page)
private fun setPage(page: MutableState<String>, value: String) { page.value = value }
private fun currentPage(page: MutableState<String>) = page.value
private fun setMessage(message: MutableState<String>, value: String) { message.value = value }
private fun currentRow(current: MutableState<JSONObject?>) = current.value
private fun detailState(detail: MutableState<JSONObject>) = detail.value
private fun setCurrent(current: MutableState<JSONObject?>, value: JSONObject?) { current.value = value }
/**
 * Only the value is stored in the batch holder.
 */
private fun setBatch(batch: MutableState<JSONObject?>, value: JSONObject?, overview: JSONObject) { batch.value = value }
private fun setFinancialYear(financialYear: MutableIntState, value: Int) { financialYear.intValue = value }
private fun isBusy(busy: MutableState<Boolean>) = busy.value
private val JSONArray.objects get() = objectValues()
/**
 * Returns a block that loads the row when it runs; building the block does not load anything.
 */
private fun smStartBlock(row: JSONObject, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState): suspend () -> Unit = { load(activity, classDetails, api, db, owner, current, detail, downloaded, row) }

// The sections and actions the page and the class card call.
@Composable
private fun pageContent(scope: CoroutineScope, activity: Activity, overview: MutableState<JSONObject>, gateway: ProgramGateway, db: FieldDatabase, owner: String, batch: MutableState<JSONObject?>, api: FieldApiClient, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, classDetails: SnapshotStateMap<Int, JSONObject>, records: List<FieldRecord>, onSaved: () -> Unit, page: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>, financialYear: MutableIntState, downloaded: MutableLongState, column: ColumnScope) =
    column.SmTrainingWorkspacePage(page, overview, financialYear, batch, detail, current, classDetails, downloaded, busy, message, scope, gateway, api, activity, db, owner, records, onSaved)
@Composable
private fun SmClassCard(row: JSONObject, classDetails: SnapshotStateMap<Int, JSONObject>, scope: CoroutineScope, activity: Activity, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, busy: MutableState<Boolean>, downloaded: MutableLongState, page: MutableState<String>, message: MutableState<String>, runningHighlight: Boolean) =
    ClassRowContent(row, classDetails, scope, activity, api, db, owner, current, detail, runningHighlight, busy, downloaded, page, message)
@Composable
private fun ColumnScope.SmCompletionCard(rows: List<JSONObject>, completion: JSONObject?, current: MutableState<JSONObject?>, busy: MutableState<Boolean>, page: MutableState<String>) = completionSection(rows, completion, current, busy, page)
@Composable
private fun ColumnScope.HintContent(row: JSONObject) = smHintText(row)
@Composable
private fun RowScope.StartEndLabel(row: JSONObject) = smStartLabel(row)
/**
 * Each class button maps to one opener: details to participants, record to media, capture to
 * stream, and start/end to control.
 */
private fun onClassClick(row: JSONObject, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) = smOpenParticipants(scope, api, db, owner, classDetails, current, activity, detail, downloaded, page, busy, message, row)
private fun onRecordClick(row: JSONObject, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) = smOpenMedia(scope, api, db, owner, classDetails, current, activity, detail, downloaded, page, busy, message, row)
private fun onCaptureClick(row: JSONObject, activity: Activity, classDetails: SnapshotStateMap<Int, JSONObject>, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, downloaded: MutableLongState, page: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>) = smOpenStream(scope, api, db, owner, classDetails, current, activity, detail, downloaded, page, busy, message, row)
private fun onStartEndClick(row: JSONObject, current: MutableState<JSONObject?>, page: MutableState<String>) = smSetControl(current, page, row)

// The participant form's save and action and the media form's save and removal: each is stamped
// with the open class and queued on this device.
private suspend fun saveParticipant(participant: JSONObject, mode: String, label: String, activity: Activity, onSaved: () -> Unit, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, db: FieldDatabase, owner: String, message: MutableState<String>) =
    SmTrainingWorkspace.saveToQueue(activity, db, owner, current, detail, message, onSaved, RecordKind.PARTICIPANT, participant, participant.optString("serverRevision"), participant.optString("localId").ifBlank { null })
/**
 * Passes the given kind straight through, with an empty base and no id.
 */
private suspend fun updateParticipant(kind: RecordKind, payload: JSONObject, label: String, activity: Activity, onSaved: () -> Unit, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, db: FieldDatabase, owner: String, message: MutableState<String>) =
    SmTrainingWorkspace.saveToQueue(activity, db, owner, current, detail, message, onSaved, kind, payload)
/**
 * Media saves are stored as EVIDENCE records and removals as MEDIA_DELETE, both against the open
 * class.
 */
private suspend fun saveMedia(item: JSONObject, detail: MutableState<JSONObject>, activity: Activity, onSaved: () -> Unit, current: MutableState<JSONObject?>, db: FieldDatabase, owner: String, message: MutableState<String>) =
    SmTrainingWorkspace.saveToQueue(activity, db, owner, current, detail, message, onSaved, RecordKind.EVIDENCE, item)
private suspend fun deleteMedia(item: JSONObject, activity: Activity, onSaved: () -> Unit, current: MutableState<JSONObject?>, detail: MutableState<JSONObject>, db: FieldDatabase, owner: String, message: MutableState<String>) =
    SmTrainingWorkspace.saveToQueue(activity, db, owner, current, detail, message, onSaved, RecordKind.MEDIA_DELETE, item)

// The object's start and summary refresh: the overview of the selected year is fetched again and
// kept for offline use under the key the cached overview is read by.
private suspend fun applyFreshSummary(activity: Activity, gateway: ProgramGateway, financialYear: MutableIntState, db: FieldDatabase, owner: String, overview: MutableState<JSONObject?>, message: MutableState<String>, batch: MutableState<JSONObject?>) {
    overview.value = withContext(Dispatchers.IO) { gateway.overview(financialYear.intValue).also { db.snapshot(owner, "sm-overview-${financialYear.intValue}", it.toString()) } }
}
/**
 * The overview is refreshed first, and the page changes to programs only when that succeeds.
 */
private suspend fun startWorkFlow(activity: Activity, gateway: ProgramGateway, financialYear: MutableIntState, db: FieldDatabase, owner: String, overview: MutableState<JSONObject?>, message: MutableState<String>, batch: MutableState<JSONObject?>, page: MutableState<String>) {
    applyFreshSummary(activity, gateway, financialYear, db, owner, overview, message, batch)
    setPage(page, "programs")
}

// The programme list: the overview's batches, each opening its classes, then its classes, each
// opening its controls; the refresh reloads the overview's year.
@Composable
private fun SmBatchList(overview: JSONObject, busy: Boolean, onSelect: (Int) -> Unit, onAction: (JSONObject) -> Unit, onRefresh: (JSONObject) -> Unit) {
    SmSectionHeader("Programmes", Icons.Outlined.FactCheck)
    // Refresh sends the overview's own year, or 0 when it has none, through the year-selection
    // path.
    OutlinedButton(onClick = { onSelect(overview.optInt("financialYear")) }, enabled = !busy, shape = RoundedCornerShape(8.dp)) { Text("Refresh programmes") }
    if (rows(overview, "batches").isEmpty()) Notice("Connect once to download assigned SM programmes.")
    rows(overview, "batches").forEach { b ->
        SmCard {
            Text(b.optString("title"), fontWeight = FontWeight.Bold)
            Text(b.optString("dateFrom") + " – " + b.optString("dateTo") + " · " + b.optString("venue"))
            Text(b.optString("status"), color = teal, fontSize = 12.sp)
            Button(onClick = { onAction(b) }, enabled = !busy, shape = RoundedCornerShape(8.dp)) { Text("Open programme") }
        }
    }
    // Every class of the overview is listed as a row. Taps are ignored while busy.
    rows(overview, "classes").forEach { c ->
        SmActionRow(c.optString("title") + " · Class " + c.optInt("day"), c.optString("date") + " · " + c.optString("status"), Icons.Outlined.Groups, smBlue) { if (!busy) onRefresh(c) }
    }
}

// The class's media: the evidence form, then each item of the class (the downloaded evidence, then
// this device's) with its removal, asked first.
@Composable
private fun SmMedia(activity: Activity, db: FieldDatabase, owner: String, detail: JSONObject, media: List<FieldRecord>, readOnly: Boolean, save: suspend (JSONObject) -> Unit, delete: suspend (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    val removing = remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Clears the error before each attempt and shows the failure message afterwards, empty when
    // the exception carries none.
    fun attempt(block: suspend () -> Unit) { scope.launch { error = ""; runCatching { block() }.onFailure { error = it.message.orEmpty() } } }
    if (error.isNotBlank()) Notice(error)
    EvidenceEntry(activity, detail, Programme.SM, null, readOnly) { item -> attempt { save(item) } }
    // Downloaded evidence comes first, then this device's evidence records. Each local one is
    // tagged with its record id under "discardLocalId".
    val items = rows(detail, "evidence") + media.filter { it.kind == RecordKind.EVIDENCE }.map { JSONObject(it.payload).put("discardLocalId", it.id) }
    items.forEach { item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.label("slot", "evidenceType", "type"), Modifier.weight(1f))
            // Remove only marks the item. The dialog below asks before anything is deleted.
            if (!readOnly) TextButton({ removing.value = item }) { Text("Remove") }
        }
    }
    // The dialog shows while an item is marked. Cancel or dismiss clears the mark.
    removing.value?.let { item ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = { TextButton({ attempt { confirmSmMediaRemoval(delete, item, removing) } }) { Text("Remove") } },
            dismissButton = { TextButton({ removing.value = null }) { Text("Cancel") } },
            text = { Text("Remove this media from the class?") },
        )
    }
}

// What the standalone SM screen above reads of the SM app's classes. Its gateway members throw
// in this build (ProgramGateway); these are the plain local parts the screen needs beside them.
private val ClassSummary.id get() = batchId
/**
 * The class summary's title serves as its display name.
 */
private val ClassSummary.displayName get() = title

// The session as the standalone SM app hands it to its screen; its data holds the user.
class FieldSessionState(val data: JSONObject)

/**
 * Roles compared against gateway.role to decide which cards and actions appear.
 */
enum class PlatformRole { Company, Manager, Teacher }

private enum class CourseType { SM }

/**
 * Day count of an SM class; the screen uses it to clamp days and to size schedules and saves.
 */
private object SmCfv1 { const val TOTAL_DAYS = 10 }

/**
 * The two lifecycle phases, each with the label shown next to the class dates.
 */
private enum class SmLifecycle(val label: String) { CLASS_OPEN("Class open"), AWAITING_NEXT_START("Awaiting the next start") }

// A batch whose end date has passed waits for its next class to start; until then all its days
// stay downloaded.
private object SmContentControls {
    /**
     * Awaiting the next start once the end date is before today. A blank end date never ends, so
     * the batch stays open.
     */
    fun phase(batch: JSONObject) = if (SmClassLifecycle.endsOn(batch.optString("endDate")) < SmClassHistory.today()) SmLifecycle.AWAITING_NEXT_START else SmLifecycle.CLASS_OPEN
    /**
     * Open classes clamp the day to 1..10, so 0 gives 1 and 12 gives 10.
     */
    fun downloadedDay(day: Int, lifecycle: SmLifecycle) = if (lifecycle == SmLifecycle.AWAITING_NEXT_START) SmCfv1.TOTAL_DAYS else day.coerceIn(1, SmCfv1.TOTAL_DAYS)
    fun phaseLabel(lifecycle: SmLifecycle) = lifecycle.label
    /**
     * Notice text for each phase; the awaiting one also asks for the next start.
     */
    fun lifecycleNotice(lifecycle: SmLifecycle) = if (lifecycle == SmLifecycle.AWAITING_NEXT_START) "This class is over. Confirm the next class's start." else "This class is over."
}

// The SM app's day texts are not part of this build: a day reads as its title alone.
private object SmProgramText {
    /**
     * For example, day 3 reads "Day 3 of 10".
     */
    fun dayTitle(day: Int) = "Day $day of ${SmCfv1.TOTAL_DAYS}"
    fun dayFocus(day: Int) = ""
    fun dayObjectives(day: Int) = ""
    fun dayPreClassHomework(day: Int) = ""
}

// Class numbers end the class names; financial years run from April to March and read "2024/25".
private object SmClassHistory {
    /**
     * Reads the trailing digits: "SM 12" gives 12, and a name without trailing digits gives 0.
     */
    fun classNumber(name: String) = name.takeLastWhile(Char::isDigit).toIntOrNull() ?: 0
    /**
     * Null parts are dropped, so type SM, number 5 and two nulls give "SM 5".
     */
    fun name(type: CourseType, number: Int, vararg parts: String?) = (listOf("${type.name} $number") + parts.filterNotNull()).joinToString(" ")
    /**
     * Months before April belong to the previous year, so a March date of year Y gives Y - 1.
     */
    fun financialYear(date: LocalDate) = if (date.monthValue >= 4) date.year else date.year - 1
    fun financialYearStart(year: Int): LocalDate = LocalDate.of(year, 4, 1)
    /**
     * The second part is the next year modulo 100, padded to two digits: 2099 gives "2099/00". A
     * year of 0 or less has no label.
     */
    fun yearLabel(year: Int) = if (year > 0) "$year/" + "%02d".format((year + 1) % 100) else ""
    // A year with a label has the fixed office timing; without one the start date is picked.
    fun trainingMode(year: Int) = if ('/' in yearLabel(year)) "fixed" else "dated"
    // A class stays available until its end date.
    fun retained(row: JSONObject, today: String) = row.optString("endDate").take(10) >= today
    fun today(): LocalDate = LocalDate.now()
}

// A class without an end date has not ended.
private object SmClassLifecycle {
    /**
     * Parses only the first ten characters. A value that is not yyyy-mm-dd makes LocalDate.parse
     * throw.
     */
    fun endsOn(endDate: String): LocalDate = if (endDate.isBlank()) LocalDate.MAX else LocalDate.parse(endDate.take(10))
}

// The days left, one a day from the start date.
private object SmScheduleGenerator {
    /**
     * Produces one ISO date per remaining day, starting at the start date. Three days give the
     * start and the next two dates; zero days give an empty list.
     */
    fun generate(taken: List<String>, number: Int, start: String, days: Int, clearanceReady: Boolean) = (0 until days).map { LocalDate.parse(start.take(10)).plusDays(it.toLong()).toString() }
}

/**
 * Today's date as a yyyy-mm-dd string, matching the date text that retained compares against.
 */
private fun today() = LocalDate.now().toString()

// The class row chosen on this device is kept as a snapshot per kind and id.
private fun FieldDatabase.upsertProjection(owner: String, kind: String, id: Int, row: JSONObject) = snapshot(owner, "$kind-$id", row.toString())

// Downloads each of the class's SM contents into this device's snapshots; the first failure stops
// it.
private suspend fun sync(activity: Activity, api: FieldApiClient, db: FieldDatabase, owner: String, kinds: List<String>) = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher, and each kind's content is stored under that kind's name, such as
    // "sm-quiz".
    kinds.forEach { kind -> db.snapshot(owner, kind, api.request(Programme.SM, kind).toString()) }
}

// The class as held on this device: the row kept when it was chosen.
private class ClassAdministration(private val db: FieldDatabase, private val owner: String) {
    /**
     * Returns an empty object when no row was stored for the batch.
     */
    fun summary(batchId: Int) = JSONObject(db.snapshot(owner, "sm-class-$batchId")?.first ?: "{}")
}

// A copy of this device's records database, one per owner, beside it.
private object FieldBackups {
    fun createOfflineBackup(activity: Activity, owner: String) {
        // An existing backup for the same owner is overwritten. The owner string is part of the
        // file name, for example "field-records-x:5.backup".
        activity.getDatabasePath("field-records.db").copyTo(activity.getDatabasePath("field-records-$owner.backup"), overwrite = true)
    }
}

// The gateway is reached only online; offline the caller stops with the read-only notice.
private fun request(activity: Activity, gateway: ProgramGateway, db: FieldDatabase, owner: String, busy: MutableState<Boolean>, message: MutableState<String>, block: () -> Unit): Boolean {
    // Offline, the block is skipped and false is returned. Online, the block runs and true is
    // returned.
    if (!isOnline(activity)) { message.value = "Offline data is read-only"; return false }
    block()
    return true
}

@Composable
private fun PrimaryBlockButton(text: String, onClick: () -> Unit) = Button(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { Text(text) }

// The content history is the SM app's, as this build's notices for its other screens say.
@Composable
private fun ContentHistoryScreen(activity: Activity, gateway: ProgramGateway, db: FieldDatabase, owner: String, records: List<FieldRecord>, onSaved: () -> Unit) = Notice("SM content history is available in the SM + EPEP app.")

// Each previous class with its days, opened, deleted or restored from its row; the next class's
// start is confirmed on the first day of the ideal schedule.
@Composable
private fun ClassHistoryOperations(activity: Activity, classes: List<Triple<JSONObject, String?, Int?>>, nextNumber: Int, onOpen: (JSONObject) -> Unit, onDelete: (Int, String) -> Unit, onRestore: (Int) -> Unit, onEdit: (Int, String, String, String) -> Unit, onConfirmNextStart: ((String, List<Int>) -> Unit)?, ideal: List<String>?) {
    // Each class gets Delete and Restore buttons. Open appears only when it has reachable days,
    // and a delete sends an empty reason.
    classes.forEach { (row, days, reached) ->
        Text(row.optString("name"), fontWeight = FontWeight.Bold)
        days?.let { Text(it, color = InkMuted) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (reached != null) TextButton({ onOpen(row) }) { Text("Open") }
            TextButton({ onDelete(row.optInt("batchId"), "") }) { Text("Delete") }
            TextButton({ onRestore(row.optInt("batchId")) }) { Text("Restore") }
        }
    }
    val start = ideal?.firstOrNull()
    // Shown only when confirming is allowed and the schedule has a first date. It confirms that
    // date with an empty cohort list.
    if (onConfirmNextStart != null && start != null) Button({ onConfirmNextStart(start, emptyList()) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { Text("Start class $nextNumber on $start") }
}

// A date typed as yyyy-mm-dd and sent with the button; an optional one may be sent blank.
@Composable
private fun RequiredDateField(label: String, hint: String, onSubmit: (String) -> Unit, action: String, enabled: Boolean, optional: Boolean = false) {
    // The typed text is kept per field and is not checked for format here.
    var date by remember { mutableStateOf("") }
    OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text(label) }, supportingText = { if (hint.isNotBlank()) Text(hint) }, singleLine = true)
    // A required field enables the button only when text is present. An optional field also sends
    // blank text.
    Button({ onSubmit(date) }, Modifier.fillMaxWidth(), enabled = enabled && (optional || date.isNotBlank()), shape = RoundedCornerShape(8.dp)) { Text(action) }
}
