package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.NativeQueue
import org.json.JSONObject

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
    // Every page except the programme list gets a way back to it.
    if (pageState.value != "programs") OutlinedButton(onClick = { pageState.value = "programs" }, shape = RoundedCornerShape(8.dp)) { Text("Programmes") }
if (busyState.value) LinearProgressIndicator(Modifier.fillMaxWidth())
if (messageState.value.isNotBlank()) Notice(messageState.value)
val overview = overviewState.value
val classes = rows(overview, "classes")
// With no batch selected, the id is null and never equals an Int, so this list is empty. Classes
// without a "batchId" read as 0.
val batchClasses = classes.filter { it.optInt("batchId") == batchState.value?.optInt("id") }
when (pageState.value) {
"programs" ->
SmBatchList(
overview = overview,
busy = busyState.value,
onSelect = {
financialYearState.intValue = it
loadPrograms(it, activity, gateway, db, owner, overviewState, messageState, batchState, scope, busyState)
},
onAction = {
batchState.value = it
runOnProgram(it, overviewState, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, messageState, pageState, scope, busyState)
},
onRefresh = {
batchState.value = it
refreshProgram(it, overviewState, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, pageState, scope, busyState, messageState)
}
)
"summary" -> {
// The summary page needs a selected batch; a null batchState throws here.
val batch = batchState.value!!
SmSectionHeader("Manage Program", Icons.Outlined.FactCheck)
Text(batch.optString("title"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
Text(batch.optString("dateFrom") + " – " + batch.optString("dateTo"))
SmActionRow(
"Program Location",
batch.optString("venue"),
Icons.Outlined.Apartment,
SmGreen
) { pageState.value = "location" }
SmActionRow(
"Participants",
batch.optInt("participants").toString() + " enrolled participants",
Icons.Outlined.Groups,
SmBlue
) { openParticipants(batchClasses, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, pageState, scope, busyState, messageState) }
// This only counts classes whose details are already in classDetails. Classes not yet downloaded
// never turn this row on.
if (batchClasses.any { classDetails[it.optInt("classId")]?.optJSONObject("configuration")?.optBoolean("allowSchemes") == true })
SmActionRow(
"Scheme Registrations",
"Add or review scheme registrations",
Icons.Outlined.Verified,
SmGreen
) { schemes(batchClasses, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, pageState, scope, busyState, messageState) }
SmActionRow(
"Class Execution",
batchClasses.size.toString() + " classes in this programme",
Icons.Outlined.FactCheck,
Color(0xFF7145BE)
) { pageState.value = "classes" }
if (batch.optInt("running") > 0) Text("● Running classes have pending work", color = Color(0xFF86600D), fontSize = 12.sp)
SmCounts(batch)
// The button is disabled while busy so a second run cannot start over the first.
Button(onClick = { runOnProgram(batchClasses, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, messageState, scope, busyState) }, enabled = !busyState.value, shape = RoundedCornerShape(8.dp)) { Text("Run") }
}
"classes" -> {
// Like the summary page, this throws if no batch is selected.
val batch = batchState.value!!
SectionTitle(batch.optString("title"), "Class Execution")
// This is the first class that can be completed, or null when none can.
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
// Like the summary page, this throws if no batch is selected.
val batch = batchState.value!!
SectionTitle("Program Location", batch.optString("venue"))
// A missing "location" falls back to an empty object, so the venue view still draws.
val venue = detailState.value.optJSONObject("location") ?: JSONObject()
SmCard {
MainActivityVenue(venue)
}
}
"participants", "media" -> {
// The participants and media pages need an open class in currentState, or this throws.
val row = currentState.value!!
val detail = detailState.value
val current = detail.optJSONObject("class") ?: JSONObject()
val config = detail.optJSONObject("configuration") ?: JSONObject()
// Subtitle example: title "Basics" on day 3 gives "Basics · Class 3".
SectionTitle(if (pageState.value == "participants") "Participants" else "Class Media", row.optString("title") + " · Class " + row.optInt("day"))
// Every payload is parsed again on each recomposition. This keeps the records of the whole batch,
// not just the open class, and a payload without "batchId" reads as 0.
val classRecords = records.filter { JSONObject(it.payload).optInt("batchId") == row.optInt("batchId") }
val roster = NativeQueue.roster(
rows(detail, "participants"),
rows(detail, "attendance"),
classRecords,
downloadedState.value
)
// The class is read-only while work is in progress, when the downloaded class forbids capture, or
// when it is paid-locked. Editing participants also needs "canEditParticipants".
val paid = busyState.value || !current.optBoolean("canCapture") || current.optBoolean("paidLocked")
if (paid) Notice("Read-only under the downloaded class configuration. Refresh online for current permissions.")
OutlinedButton(onClick = { openClasses(row, activity, classDetails, api, db, owner, currentState, detailState, downloadedState, messageState, scope, busyState) }, enabled = !busyState.value, shape = RoundedCornerShape(8.dp)) { Text("Back") }
if (pageState.value == "participants") {
SmParticipants(
activity, detail, roster, classRecords, paid || !current.optBoolean("canEditParticipants"),
{ participant, values, extra -> saveParticipant(participant, values, extra, activity, onSaved, currentState, detailState, db, owner, messageState) },
{ participant, values, extra -> updateParticipant(participant, values, extra, activity, onSaved, currentState, detailState, db, owner, messageState) }
)
Button(onClick = { pageState.value = nextPage(config) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = SmYellow, contentColor = Color.Black)) { Text(nextStepLabel(config)) }
// Going live is offered only when the class configuration allows it.
if (config.optBoolean("allowLive")) TextButton({ pageState.value = "live" }, shape = RoundedCornerShape(8.dp)) { Text("Go live") }
} else {
// Media records belong to the open class only
val classMedia = classRecords.filter { JSONObject(it.payload).optInt("classId") == row.optInt("classId") }
SmMedia(
activity, db, owner, detail, classMedia, paid,
{ item -> saveMedia(item, detailState, activity, onSaved, currentState, db, owner, messageState) },
{ item -> deleteMedia(item, activity, onSaved, currentState, detailState, db, owner, messageState) }
)
Button({ pageState.value = "programs" }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = SmRed)) { Text("Retry") }
}
// Records from every class in the batch that are not yet synced are listed here, each with its
// error text when there is one.
val uploads = classRecords.filter { it.state != DeliveryState.SYNCED }
uploads.forEach {
Text("${it.kind.title} · ${it.state.title}", color = Teal, fontSize = 12.sp)
if (it.message.isNotBlank()) Text(it.message, color = SmRed, fontSize = 12.sp)
}
}
}
Spacer(Modifier.height(65.dp))
}
