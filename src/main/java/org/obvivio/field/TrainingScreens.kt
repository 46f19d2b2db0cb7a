/*
 * Builds the Compose screens for field training work: a class list, several class-operation pages
 * and several venue-location editors. The class list loads classes through ProgramGateway. When
 * that fails, it falls back to a per-owner JSON snapshot kept in FieldDatabase. The
 * class-operation pages share hoisted MutableState objects with small helper functions. They
 * collect a GPS fix, a selfie, a signature and remarks, send an action through the gateway, and
 * then reload the class so the permission flags that enable each button are current. The location
 * editors autosave their fields to snapshots, save finished venues as records or JSON rows, and
 * list saved locations a page at a time. Each background step runs through a runOperation variant
 * that sets a busy flag and turns any exception into a message.
 */
package org.obvivio.field

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.obvivio.field.data.Selfie
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Entry screen for choosing a class. The effect below fills the shared states. The page then shows
 * the classes twice: once as flat ClassSummaryCards, and once grouped by batch through the
 * ColumnScope overload, which receives the same state objects. With live false, only one
 * hard-coded sample row is shown and no gateway or database call is made.
 */
@Composable fun BatchScreen(activity: Activity, db: FieldDatabase, gateway: ProgramGateway, owner: String, programme: Programme, live: Boolean, refresh: Int, reload: () -> Unit, select: (ClassSummary) -> Unit) {
    // The class list is keyed on owner, so a different owner starts from an empty list. The
    // loading flag and the note are not keyed and carry over.
    val classesState = remember(owner) { mutableStateOf<List<ClassSummary>>(emptyList()) }; val loadingState = remember { mutableStateOf(false) }; val noteState = remember { mutableStateOf("") }
    // The delegated vars and the state objects they come from point to the same values. The effect
    // writes through the vars, and the ColumnScope overload reads the objects.
    var classes by classesState; var loading by loadingState; var note by noteState
    // The effect reruns when owner or the refresh counter changes. live is not a key, so a change
    // to live alone does not reload. Rows from the gateway are shown first and then written as the
    // snapshot. Only when both steps succeed does the note record the update time. In the cached
    // path, the first item of the snapshot pair is the JSON array text and the second is a
    // timestamp passed to dateLabel.
    LaunchedEffect(owner,refresh){
        // The sample row has every permission flag false, so no class action can be enabled from
        // it. The early return skips the loading flag entirely.
        if(!live){ classes=listOf(ClassSummary(1001,1,"Review training batch","Sample community centre","Review data","Scheduled",false,false,false,"Sample batch for navigation review only.",false,1,false,"")); note="Sample batch \u00b7 no live class actions"; return@LaunchedEffect }
        // On failure fall back to the last downloaded snapshot for this owner
        loading=true; try { val rows=withContext(Dispatchers.IO){loadRows(gateway)}; classes=rows; withContext(Dispatchers.IO){saveRows(db,owner,rows)}; note="Updated ${dateLabel(System.currentTimeMillis())}" } catch (e: Exception) { val cached=withContext(Dispatchers.IO){loadCached(db,owner)}; if(cached==null){note=e.message ?: "No downloaded classes yet. Connect and refresh."} else { val a=JSONArray(cached.first); classes=(0 until a.length()).map{i->cachedClass(a.getJSONObject(i))}; note="Offline snapshot \u00b7 ${dateLabel(cached.second)}. Refresh before class operations." } } finally { loading=false }
    }
    // Everything below is stacked in one PageColumn, so the header, the flat cards and the grouped
    // list scroll together.
    PageColumn {
        Eyebrow("Step 1 \u00b7 Choose class")
        Text("Who are you doing BCV & ACM with?", color=NavCream, style=MaterialTheme.typography.headlineSmall)
        Text("Training records are disposable. Person records are permanent and easy to find later.", color=NavMist, style=MaterialTheme.typography.bodySmall)
        // Fixed three-step guide. The numbers come from DashboardCounter, not from any state.
        Card { Column(Modifier.padding(15.dp),verticalArrangement=Arrangement.spacedBy(11.dp)){ DashboardCounter(1,"Choose the BCV training class you opened in DTN."); DashboardCounter(2,"Open or add a community member by name, facility, fingerprint or phone."); DashboardCounter(3,"Press Start test only when the member is present.") } }
        // Refresh only calls the reload callback. The new load happens when the caller changes
        // refresh and the effect above reruns. The button stays disabled in sample mode and while
        // a load is running.
        Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp),modifier=Modifier.fillMaxWidth()){ Text("Confirmed BCV training classes",color=NavCream,fontWeight=FontWeight.Bold,modifier=Modifier.weight(1f)); Button({reload()},enabled=live&&!loading){Text("Refresh")} }
        // The empty-list sentence needs live, no running load and no rows. Sample mode and a load
        // still in progress therefore never show it.
        if(note.isNotBlank()) Text(note,color=NavMist,style=MaterialTheme.typography.bodySmall); if(live&&!loading&&classes.isEmpty()) Text("No BCV Training classes are linked to your programme access yet.",color=NavMist,style=MaterialTheme.typography.bodySmall)
        // During a reload the cards keep showing the previous list until the effect replaces it.
        if(loading)CircularProgressIndicator(color=NavGold); classes.forEach{ c-> ClassSummaryCard(c,programme,live){select(c)} }
        // Kotlin picks the ColumnScope overload because the argument types match it. Passing the
        // state objects instead of their values lets that overload read the same live state.
        BatchScreen(programme, live, reload, noteState, loadingState, classesState, select)
    }
}

/**
 * Only six fields are written. Permission flags, hints and the rest are dropped, which is why
 * cachedClass must refill them with fixed defaults when the snapshot is read back.
 */
private fun ClassSummary.json() = JSONObject().put("batchId",batchId).put("day",day).put("title",title).put("venue",venue).put("date",date).put("status",status)

// Cached rows carry no permissions; class actions stay disabled until an online refresh.
@Throws(JSONException::class)
private fun cachedClass(o: JSONObject) = ClassSummary(o.getInt("batchId"),o.getInt("day"),o.getString("title"),o.optString("venue"),o.optString("date"),o.optString("status"),false,false,false,"Refresh online to check current permissions and class status.",false,1,false,"")

// Page content of the batch screen: classes grouped by batch, one card per class.
@Composable
private fun ColumnScope.BatchScreen(
    programme: Programme,
    live: Boolean,
    reload: () -> Unit,
    note: MutableState<String>,
    loading: MutableState<Boolean>,
    classes: MutableState<List<ClassSummary>>,
    select: (ClassSummary) -> Unit
) {
    // Header for the grouped list, with the programme title as its second line.
    SectionTitle("Training batches", programme.title)
    // The note is drawn even when blank. The outer screen shows it only when it is not blank.
    Text(note.value, color = teal, fontSize = 12.sp)
    // Offered only online. The label switches to show progress while loading is true.
    if (live) OutlinedButton(onClick = reload, enabled = !loading.value) { Text(if (loading.value) "Refreshing…" else "Refresh from server") }
    // The empty message is hidden during a load, so an empty list mid-refresh does not flash this
    // text.
    if (classes.value.isEmpty() && !loading.value) Text("No classes available in the downloaded snapshot.")
    // groupBy keeps batches in the order each id first appears, and keeps rows in list order
    // inside each group. For example, rows (7, day 1), (9, day 1), (7, day 2) become batch 7 with
    // days 1 and 2, then batch 9 with day 1.
    classes.value.groupBy { it.batchId }.forEach { (_, rows) ->
        Text(rows.first().title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Each row is its own clickable Surface, so selecting opens that exact batch and day.
        rows.forEach { row ->
            Surface(onClick = { select(row) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Day number and server status, as delivered in the summary or the cached row.
                    Text("Class ${row.day} · ${row.status}", fontWeight = FontWeight.SemiBold)
                    Text(row.venue, color = teal, fontSize = 13.sp)
                    Text(row.date, fontSize = 12.sp)
                    // This only shows a notice. The class still opens, and classOperationsContent
                    // separately disables start, end and completion while paidLocked is set.
                    if (row.paidLocked) Text("Paid invoice · editing locked", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Live class page for the selected summary. It keeps each piece of input as a state object.
 * classOperationsContent fills these and sets confirm to an action name. This function shows the
 * details card, the queued-work notice and the confirmation dialog. After the user confirms, it
 * submits the action and refreshes the class.
 */
@Composable
fun ClassOperations(
    activity: Activity,
    initial: ClassSummary,
    live: Boolean,
    gateway: ProgramGateway,
    records: List<FieldRecord>,
    message: (String) -> Unit,
    onChanged: (ClassSummary) -> Unit,
    onDraft: () -> Unit
) {
    // The states are held as objects as well, for the class operations content below.
    // Keyed on batch id and day, so opening another class or day starts from the new summary;
    // other changes to initial keep the local copy.
    val currentState = remember(initial.batchId, initial.day) { mutableStateOf(initial) }
    // The card and the dialog read current. refresh() replaces it with the server's reply.
    var current by currentState
    // fix, selfie, busy, verified, remarks and confirm are remembered without keys. A captured
    // fix, a selfie, remarks or an open confirmation therefore stay when another batch or day is
    // shown by this same composable.
    val fixState = remember { mutableStateOf<CaptureFix?>(null) }
    var fix by fixState
    val selfieState = remember { mutableStateOf<Selfie?>(null) }
    var selfie by selfieState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Stays false until a refresh succeeds. The start, end and complete buttons all require it.
    val verifiedState = remember { mutableStateOf(false) }
    var verified by verifiedState
    val remarksState = remember { mutableStateOf("") }
    var remarks by remarksState
    // Holds the pending action name ("start", "end" or "complete"). Any non-blank value opens the
    // dialog below.
    val confirmState = remember { mutableStateOf("") }
    var confirm by confirmState
    // The camera grant is read once, on first composition. After that it changes only through the
    // permission launcher's callback.
    val cameraState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var camera by cameraState
    val scope = rememberCoroutineScope()
    // One pad per composition. The AndroidView factory hands out this same instance, and
    // submitClassAction receives it. Strokes therefore survive recomposition until clear() is
    // called after a successful submission.
    val signature = remember { SignaturePad(activity) }

    // Unsynced records whose payload points at the current batch by id, reference or title.
    val pendingForBatch =
        records.any { record ->
            record.state != DeliveryState.SYNCED &&
                runCatching {
                    /**
                     * The payload is parsed again for every unsynced record on each recomposition.
                     * Text that is not valid JSON throws inside runCatching and counts as no
                     * match.
                     */
                    val payload =
                        JSONObject(
                            record.payload
                        )
                    /**
                     * Any of three matches is enough. Examples: a numeric batchId equal to the
                     * current id; a batchRef of " 42 " that equals "42" after trimming; or a
                     * batchRef equal to the title regardless of case, such as "morning group"
                     * against "Morning Group".
                     */
                    payload.optInt(
                        "batchId"
                    ) == current.batchId ||
                        payload.optString(
                            "batchRef"
                        ).trim() ==
                        current.batchId.toString() ||
                        payload.optString(
                            "batchRef"
                        ).trim().equals(current.title, ignoreCase = true)
                }.getOrDefault(
                    false
                )
        }

    // Location and camera are requested together elsewhere. The callback re-reads only the camera
    // grant, so the selfie step can appear once it is allowed.
    val permission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            camera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        }

    // Errors are not caught here. The startup effect and the dialog each handle them in their own
    // way.
    suspend fun refresh() {
        // Both the original summary and the latest local copy are passed, so the gateway has the
        // ids and the current state.
        val updated = gateway.refreshBatchProgress(initial, current)
        current = updated
        // verified is set only after the new summary has arrived, so action buttons never enable
        // on stale data.
        verified = true
        // Sends the new summary back to the caller, for example so a class list can update.
        onChanged(updated)
    }

    // Runs when the batch, the day or live changes. If it fails, the user only gets a message.
    // verified stays false, so the action buttons stay disabled until "Check class status"
    // succeeds.
    LaunchedEffect(initial.batchId, initial.day, live) {
        if (live) {
            try {
                refresh()
            } catch (e: Exception) {
                message(e.message ?: "Connect to refresh current class permissions.")
            }
        }
    }

    PageColumn {
        // The content writes busy, verified, fix, selfie, confirm, remarks and current through the
        // state objects. This function then reads the same objects to drive the card and the
        // dialog.
        classOperationsContent(
            scope, message, busyState, verifiedState, fixState, cameraState, selfieState, confirmState, remarksState, signature,
            live, onDraft, gateway, initial, onChanged, currentState, permission, activity, pendingForBatch,
        )
        // A batchId of 0 means no class is selected. The card then shows guidance and disables the
        // draft button. The progress bar divides completed days by the larger of 1 and totalDays.
        // For example, 2 of 5 gives 0.4, and 0 of 0 gives 0 instead of dividing by zero.
        SectionCard(
            "Class details",
            body = {
                MetaText(
                    if (current.batchId == 0) "No active class batch is selected. Scan Scout QR from the scout app or type the exact Class Title to open it here."
                    else current.title
                )
                MetaText(
                    "Class day ${
                        current.completedDays
                    }/${current.totalDays}"
                )
                MetaText(
                    "Program location: ${classProgramLocationLabel(current)}"
                )
                MetaText(
                    "Service end: ${classServiceEnd(current)}"
                )
                MetaText(
                    current.lastFieldLocation.ifBlank {
                        "Latest field fix not loaded yet."
                    }
                )
                ProgressBar(
                    current.completedDays.toFloat() /
                        max(
                            1,
                            current.totalDays
                        )
                            .toFloat()
                )

                if (!live) {
                    // Shown only in review mode, where the startup effect does no refresh.
                    MetaText(
                        "Waiting for the latest replicated class state. Reload or reconnect to see current locations."
                    )
                }

                OutlinedButton(
                    onClick = onDraft,
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        Text(
                            "Open current batch draft"
                        )
                    },
                    enabled =
                    current.batchId != 0
                )
            }
        )

        // Uses the same flag that disables "Mark as completed". Both clear once the matching
        // records reach SYNCED.
        if (pendingForBatch) {
            SectionCard(
                "Queued work for this class",
                body = {
                    MetaText(
                        "Queued records for this class are still waiting to sync."
                    )
                }
            )
        }

    }

    // confirm is set by the start, end and complete buttons in the content. The dialog title is
    // that action name.
    if (confirm.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { confirm = "" },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        val action = confirm
                        confirm = ""
                        scope.launch {
                            // action was copied before confirm was cleared. The dialog therefore
                            // closes at once while this coroutine still knows which action to
                            // send.
                            busy = true
                            // busy also disables the Confirm button and the content's action
                            // buttons until the submission and refresh finish.
                            try {
                                // Sends the fix, selfie, signature view and trimmed remarks as
                                // they are at the moment of confirming.
                                gateway.submitClassAction(activity, action, current, fix, selfie, signature, remarks.trim())
                                // The inputs are reset only after a successful submit. If the
                                // submit fails, the fix, selfie, remarks and signature stay in
                                // place for a retry.
                                fix = null
                                selfie = null
                                remarks = ""
                                signature.clear()
                                // If this refresh throws after the action was saved, the same
                                // catch runs, and its error message takes the place of the saved
                                // message.
                                refresh()
                                message("$action saved.")
                            } catch (e: Exception) {
                                message(e.message ?: "Could not save $action.")
                            } finally {
                                // finally resets busy on success, failure and cancellation alike.
                                busy = false
                            }
                        }
                    }
                ) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = "" }) {
                    Text("Cancel")
                }
            },
            title = { Text(confirm) },
            text = { Text("$confirm for ${current.title}?") }
        )
    }
}

/**
 * Participant-facing class page in a Shell. Verifying loads details through gateway.details. Each
 * action is a separate gateway.action call followed by that same reload. Each button's enabled
 * state comes from the server flags mayOpen, mayAttend and mayClose.
 */
@Composable
fun ClassOperations(
    gateway: ProgramGateway,
    participant: ParticipantSession,
    initial: ClassSummary,
    onChanged: (ClassSummary) -> Unit,
    message: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // The cast requires the composition's context to be an Activity itself. Any other Context
    // makes the as cast throw.
    val context = LocalContext.current
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    // Keyed on the whole initial object, so any change to it resets current. The first overload
    // keys only on batch id and day.
    var current by remember(initial) { mutableStateOf(initial) }
    var verified by remember { mutableStateOf(false) }
    var fix by remember { mutableStateOf<CaptureFix?>(null) }
    var selfie by remember { mutableStateOf<Selfie?>(null) }
    var busy by remember { mutableStateOf(false) }
    var remarks by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // The camera grant is read once here and then updated by cameraLauncher's callback.
    var camera by remember { mutableStateOf(activity.hasAppPermission(Manifest.permission.CAMERA)) }
    // If any requested location permission was granted, the callback reads the last known GPS
    // location at once. A failure there leaves fix null with no message.
    val locationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.any { it }) fix = activity.requestLocationFix().getOrNull()
        }
    val cameraLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            camera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        }

    // Loads by initial's batch id and day, not current's, on the IO dispatcher.
    suspend fun refresh() {
        // The returned details replace the whole summary, including the may-flags that enable the
        // buttons.
        current = withContext(Dispatchers.IO) { gateway.details(initial.batchId, initial.day) }
        verified = true
        onChanged(current)
    }

    // Runs the block in the background while busy, reporting failures through message.
    fun runOperation(block: suspend () -> Unit) {
        // Each call starts its own coroutine. busy is set before the block and reset in finally.
        scope.launch {
            busy = true
            try {
                block()
            } catch (e: Exception) {
                // The exception text, or a generic sentence when it has none, goes to the caller's
                // message handler.
                message(e.message ?: "Unable to complete the operation.")
            } finally {
                busy = false
            }
        }
    }

    // Shell draws the busy overlay, then this content, then a sign-out button.
    Shell(
        participant = participant,
        busy = busy,
        onMessage = message,
        onLogout = onLogout,
    ) {
        Eyebrow("Current class")
        Title(current.title)
        // campDayLabel turns a day such as 3 into "Day 3".
        Body(campDayLabel(current.day), color = Mist)
        // A successful refresh sets verified, which reveals the panel and the open button below.
        PrimaryButton("Verify class details", { runOperation { refresh() } })

        if (verified) {
            Panel {
                Eyebrow("Verified details")
                // Lines are separated by \r\n. A blank start or end time shows "Not set".
                Body("Batch ${current.batchId}\r\nDay ${campDayNumber(current.day)}\r\nStart ${current.startTime.ifBlank { "Not set" }}\r\nEnd ${current.endTime.ifBlank { "Not set" }}")
                // The pin appears only when both coordinates are present. Each is formatted to six
                // decimals by toCoordinate.
                Body(
                    if (current.venueLat != null && current.venueLng != null) {
                        "Verified Maps pin: ${current.venueLat.toCoordinate()}, ${current.venueLng.toCoordinate()}"
                    } else {
                        "Verified Maps pin: not set. Foundation will decide whether opening is allowed."
                    },
                    color = Marigold,
                )
            }
            // The last argument is built the same way every time. For example, batch 12 day 3
            // gives "class-operations:12:3:OPEN_DAY", so pressing again sends the identical value.
            SecondaryButton(
                label = "Open class from verified details",
                onClick = {
                    runOperation {
                        // fix may still be null here. Whether opening is accepted without it is
                        // decided by gateway.action.
                        gateway.action(current, fix, "OPEN_DAY", "$SCHEMA:${current.batchId}:${current.day}:OPEN_DAY")
                        refresh()
                    }
                },
                enabled = current.mayOpen,
            )
            // Shown only in the verified panel, whenever the server says opening is not allowed.
            if (!current.mayOpen) Body("Opening time has not started yet.", color = Mist)
        }

        // Ticked once any fix exists. A tap only asks for permission, and the launcher's callback
        // reads the fix.
        AttendanceCard("Location", fix != null) {
            currentFix(activity, locationLauncher)
        }

        // With camera allowed, a tap calls captureSelfie. That function returns a failure in this
        // file, so the onFailure branch shows its message and selfie stays null.
        AttendanceCard(if (camera) "Selfie" else "Selfie - allow camera", selfie != null) {
            if (camera) {
                activity.captureSelfie().onSuccess { selfie = it }
                    .onFailure { message(it.message ?: "Unable to capture selfie.") }
            } else {
                // Without the camera grant, a tap asks for it. The callback updates camera, and
                // the label loses its "allow camera" suffix.
                cameraLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            }
        }

        Panel {
            // The remark is sent only with "Mark me for today". It is not cleared afterwards.
            TextField(
                value = remarks,
                onValueChange = { remarks = it },
                singleLine = true,
                label = { Text("Optional admin remark") },
                modifier = Modifier.fillMaxWidth(),
                colors = formColors(),
            )
            // Sends the fix, the selfie and the remark, then reloads the class. Enabled by the
            // server's mayAttend flag.
            SecondaryButton("Mark me for today", {
                runOperation {
                    gateway.action(current, fix, "MARK_ME", "$SCHEMA:${current.batchId}:${current.day}:MARK_ME", selfie, remarks)
                    refresh()
                }
            }, enabled = current.mayAttend)
        }

        // Pause and Complete share the optional note and the mayClose flag.
        Panel {
            Body(
                "Pause stops accepting responses. Complete only after roster and day performance are approved.",
                color = Mist,
            )
            // In this overload confirm holds free text, not an action name, and no dialog reads
            // it.
            TextField(
                value = confirm,
                onValueChange = { confirm = it },
                singleLine = true,
                label = { Text("Optional confirmation note") },
                modifier = Modifier.fillMaxWidth(),
                colors = formColors(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                SecondaryButton("Pause class", {
                    runOperation {
                        // Pause passes null for the selfie and the note as the remark.
                        gateway.action(current, fix, "PAUSE_DAY", "$SCHEMA:${current.batchId}:${current.day}:PAUSE_DAY", null, confirm)
                        refresh()
                    }
                }, Modifier.weight(1f), current.mayClose)
                PrimaryButton("Complete", {
                    runOperation {
                        // Complete uses the same arguments as Pause except the action name and key
                        // suffix.
                        gateway.action(current, fix, "CLOSE_DAY", "$SCHEMA:${current.batchId}:${current.day}:CLOSE_DAY", null, confirm)
                        refresh()
                    }
                }, Modifier.weight(1f), current.mayClose)
            }
        }
    }
}

/**
 * Body of the first ClassOperations page. It reads and writes the caller's state objects. Buttons
 * here only set confirm or run short operations, and the caller's dialog performs the confirmed
 * submission.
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
    confirm: MutableState<String>,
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
    // Title line uses the class day and the summary title.
    SectionTitle("Class ${current.value.day}", current.value.title)
    Text("${current.value.status} · ${current.value.venue}", color = teal)
    // The server hint is shown only when it is not blank.
    if (current.value.hint.isNotBlank()) {
        Notice(current.value.hint)
    }
    // Review mode offers no server operations, only the way back to the draft.
    if (!live) {
        // Review mode stops here, before any button that could reach the server.
        Notice("Review class. No server operation will be performed.")
        Button(onClick = onDraft) { Text("Record offline class without resources") }
        // Returning early also hides the location, selfie and signature steps in review mode.
        return
    }
    // Reloads through gateway.refreshClass(initial). That is a different gateway call from the
    // caller's refresh(), but it sets the same three things: current, verified and onChanged.
    OutlinedButton(
        enabled = !busy.value,
        onClick = {
            runOperation(scope, message, busy) {
                val refreshed = gateway.refreshClass(initial)
                current.value = refreshed
                verified.value = true
                onChanged(refreshed)
            }
        },
    ) { Text("Check class status") }
    Notice("Connect to the internet and capture your current location to start or close this class.")
    // Asks for fine and coarse location and the camera together. The caller's callback then
    // re-reads only the camera grant.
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
    // onFixClicked runs fixOperation through runOperation, so a missing GPS fix turns into the "No
    // GPS location yet" message.
    Button(enabled = !busy.value, onClick = { onFixClicked(activity, message, fix, scope, busy) }) {
        Text("Capture my current location")
    }
    // Example: latitude 12.3456789, longitude 98.7654321 and accuracy 8.9 show as "12.34568,
    // 98.76543 · ±8 m". Accuracy is truncated by toInt.
    fix.value?.let {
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
    // The selfie step appears only when the class can start, a selfie is required and the camera
    // is allowed.
    if (current.value.canStart && current.value.selfieRequired && camera.value) {
        CaptureSelfie(current.value.faceCount) { onSelfieTaken(selfie, it) }
    }
    if (current.value.canStart) {
        // Start needs a verified summary, no running operation and no paid lock, plus a selfie
        // when one is required. It only sets confirm to "start". The caller's dialog does the
        // submission.
        Button(
            enabled = verified.value && !busy.value && !current.value.paidLocked && (!current.value.selfieRequired || selfie.value != null),
            onClick = { onStartClicked(confirm) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Confirm and start") }
    }
    // The closure step (signature, remarks, end button) appears only while the server says the
    // class can end.
    if (current.value.canEnd) {
        Text("Closure signature", fontWeight = FontWeight.SemiBold)
        // The factory returns the remembered pad instead of making a new view, so the strokes the
        // dialog submits are the ones drawn here.
        AndroidView(
            factory = { createSignaturePad(signature, it) },
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .border(1.dp, teal, RoundedCornerShape(12.dp)),
        )
        // Clearing resets the pad's path. The same happens automatically after a successful
        // submission.
        TextButton(onClick = { signature.clear() }) { Text("Clear signature") }
        // Remarks are trimmed only when submitted.
        OutlinedTextField(
            remarks.value,
            { onRemarksChanged(remarks, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Remarks") },
        )
        // Same guards as start, minus the selfie. The label changes with recoverableEnd, but
        // either way confirm becomes "end".
        Button(
            enabled = verified.value && !busy.value && !current.value.paidLocked,
            onClick = { onEndClicked(confirm) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (current.value.recoverableEnd) "Confirm synced durable close" else "Confirm and end") }
    }
    // The server's completion blocker text, when it has one, is shown above the button.
    if (current.value.canComplete) {
        if (current.value.completionBlocker.isNotBlank()) {
            Notice(current.value.completionBlocker)
        }
        // Completion is also blocked while any unsynced local record refers to this batch,
        // according to pendingForBatch.
        OutlinedButton(
            enabled = verified.value && !busy.value && !current.value.paidLocked && !pendingForBatch,
            onClick = { onCompleteClicked(confirm) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Mark as completed") }
        // Explains the extra condition that keeps the button disabled.
        if (pendingForBatch) {
            Text(
                "Resolve locally saved records for this batch before final completion.",
                color = teal,
                fontSize = 12.sp,
            )
        }
    }
    // Offered in live mode as well, after the online controls.
    OutlinedButton(
        onClick = onDraft,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Record offline class without resources") }
}

/**
 * Attendance variant that receives current from its caller but keeps all other inputs locally,
 * without keys. Its start, end and complete buttons have no enable conditions, and they go through
 * the same confirm dialog path.
 */
@Composable
private fun ClassOperations(
    current: MutableState<ClassSummary>,
    initial: ClassSummary,
    programId: String,
    batchId: String,
    gateway: ProgramGateway,
    onChanged: (ClassSummary) -> Unit,
    message: (String) -> Unit
) {
    // As in the other overloads, the cast needs an Activity as the composition's context.
    val scope = rememberCoroutineScope(); val activity = LocalContext.current as Activity
    val remarks = remember { mutableStateOf("") }
    val verified = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf("") }
    val selfie = remember { mutableStateOf<Selfie?>(null) }
    val fix = remember { mutableStateOf<CaptureFix?>(null) }
    val signature = remember { SignaturePad(activity) }
    val busy = remember { mutableStateOf(false) }
    SectionCard("Attendance and class operations") {
        Text("The site NIC team provides your assigned backup equipment. The server validates all timestamps, GPS and roster state.")
        // Only sets verified and shows a message. No gateway call is made. The button is disabled
        // while busy.
        PrimaryButton(if (verified.value) "Participant verified ✓" else "Verify participant identity", busy.value) {
            verified.value = true; message("Identity check recorded locally and will sync")
        }
        // Sends an "attendance" action with null fix and selfie, plus the pad and the trimmed
        // remarks. batchId appears only in the success message.
        TextButton(onClick = { runOperation(scope, message, busy, attendanceOperation(activity, message, programId, batchId, current, remarks, verified, signature, gateway, onChanged, initial)) }) { Text("Save attendance offline") }
        // The label switches once a fix has been captured.
        OutlinedButton(onClick = { onFixClicked(activity, message, fix, scope, busy) }) { Text(if (fix.value == null) "Capture class validation GPS" else "Update class validation GPS") }
        // The selfie step is always shown here, whatever the camera grant.
        CaptureSelfie(current.value.faceCount, onCaptured = { onSelfieTaken(selfie, it) })
        // Sets confirm to "start", which opens the dialog below.
        TextButton(onClick = { onStartClicked(confirm) }) { Text("Queue live class start") }
        // The pad is added with no size modifier.
        Text("Participant signature"); AndroidView(factory = { createSignaturePad(signature, it) })
        OutlinedButton(onClick = { signature.clear() }) { Text("Clear signature") }
        OutlinedTextField(value = remarks.value, onValueChange = { onRemarksChanged(remarks, it) })
        // endButtonLabel picks the text from twoStageClosure, and the click sets confirm to "end".
        Button(onClick = { onEndClicked(confirm) }) { endButtonLabel(current) }
        TextButton(onClick = { onCompleteClicked(confirm) }) { Text("Queue class completion") }
    }
    // The dialog appears whenever confirm holds an action name. Dismissing it clears that name.
    if (confirm.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { onConfirmCleared(confirm) },
            title = { ConfirmTitle(confirm) },
            text = { ConfirmDescription(confirm, current) },
            confirmButton = { ConfirmButton(scope, message, activity, signature, gateway, current, initial, onChanged, confirm, fix, verified, selfie, remarks, busy) },
            dismissButton = { ClearConfirmButton(confirm) }
        )
    }
}

/**
 * Plain setter, passed as a callback so the text field does not capture the state itself.
 */
private fun onRemarksChanged(remarks: MutableState<String>, text: String) {
    remarks.value = text
}

// The pad instance is created once and reused by the view factory.
private fun createSignaturePad(signature: SignaturePad, context: Context): SignaturePad = signature

/**
 * Stores the captured selfie. The start button's selfie check reads it.
 */
private fun onSelfieTaken(selfie: MutableState<Selfie?>, taken: Selfie) {
    selfie.value = taken
}

/**
 * Wraps fixOperation in the shared runOperation, so the fix is captured in the background under
 * the busy flag.
 */
private fun onFixClicked(
    activity: Activity,
    message: (String) -> Unit,
    fix: MutableState<CaptureFix?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    runOperation(scope, message, busy, fixOperation(activity, message, fix))
}

/**
 * "start", "end" and "complete" are both the dialog wording and the action string sent to
 * submitClassAction.
 */
private fun onStartClicked(confirm: MutableState<String>) {
    confirm.value = "start"
}

private fun onEndClicked(confirm: MutableState<String>) {
    confirm.value = "end"
}

/**
 * RowScope receiver because it is placed directly inside a Button's content.
 */
@Composable
private fun RowScope.endButtonLabel(current: MutableState<ClassSummary>) {
    // The same "end" action is sent whichever label is shown.
    Text(if (current.value.twoStageClosure) "Close Class at Venue" else "End Class")
}

private fun onCompleteClicked(confirm: MutableState<String>) {
    confirm.value = "complete"
}

/**
 * Called when the dialog is dismissed by tapping outside it or pressing back.
 */
private fun onConfirmCleared(confirm: MutableState<String>) {
    confirm.value = ""
}

@Composable
private fun ConfirmTitle(confirm: MutableState<String>) {
    // Example: "Confirm end?".
    Text("Confirm ${confirm.value}?")
}

@Composable
private fun ConfirmDescription(confirm: MutableState<String>, current: MutableState<ClassSummary>) {
    // Example: "This submits a live end operation for batch 12, class 3. The server remains
    // authoritative."
    Text("This submits a live ${confirm.value} operation for batch ${current.value.batchId}, class ${current.value.day}. The server remains authoritative.")
}

@Composable
private fun ConfirmButton(
    scope: CoroutineScope,
    message: (String) -> Unit,
    activity: Activity,
    signature: SignaturePad,
    gateway: ProgramGateway,
    current: MutableState<ClassSummary>,
    initial: ClassSummary,
    onChanged: (ClassSummary) -> Unit,
    confirm: MutableState<String>,
    fix: MutableState<CaptureFix?>,
    verified: MutableState<Boolean>,
    selfie: MutableState<Selfie?>,
    remarks: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // confirmAction reads and clears confirm before starting the operation.
    TextButton(onClick = {
        confirmAction(confirm, activity, signature, message, fix, verified, gateway, current, selfie, remarks, onChanged, initial, scope, busy)
    }) { Text("Confirm") }
}

private fun confirmAction(
    confirm: MutableState<String>,
    activity: Activity,
    signature: SignaturePad,
    message: (String) -> Unit,
    fix: MutableState<CaptureFix?>,
    verified: MutableState<Boolean>,
    gateway: ProgramGateway,
    current: MutableState<ClassSummary>,
    selfie: MutableState<Selfie?>,
    remarks: MutableState<String>,
    onChanged: (ClassSummary) -> Unit,
    initial: ClassSummary,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    // Copied before clearing, because clearing closes the dialog that holds the value.
    val action = confirm.value
    confirm.value = ""
    // confirmOperation submits, then reloads with gateway.refreshClass. verified is passed along
    // but never set by it.
    runOperation(scope, message, busy, confirmOperation(activity, action, signature, message, fix, verified, gateway, current, selfie, remarks, onChanged, initial))
}

@Composable
private fun ClearConfirmButton(confirm: MutableState<String>) {
    TextButton(onClick = { onCancelClicked(confirm) }) { Text("Cancel") }
}

private fun onCancelClicked(confirm: MutableState<String>) {
    confirm.value = ""
}

/**
 * Location screen that stores each venue as a row in one per-owner JSON array snapshot. It
 * autosaves the editor to a separate snapshot, reads districts from reference data, and starts a
 * foreground tracking service after a save. The text fields use rememberSaveable. District, fix
 * and the lists use plain remember, so they are lost when the activity is recreated.
 */
@Composable
fun LocationScreen(db: FieldDatabase, owner: String, onNext: () -> Unit, modifier: Modifier) {
    var venue by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var place by rememberSaveable { mutableStateOf("") }
    var village by rememberSaveable { mutableStateOf("") }
    var photo by rememberSaveable { mutableStateOf("") }
    // The district is a pair of id and name taken from the reference-data list.
    var district by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var districts by remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    var fix by remember { mutableStateOf<CaptureFix?>(null) }
    // Set to true automatically when a location is saved without a district. It is cleared only
    // when Edit loads a row whose stored flag is false.
    var uncertain by rememberSaveable { mutableStateOf(false) }
    // Null until the first save. After that it names the row that later saves replace.
    var draftId by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Set only after the district list loads. Autosave waits for it.
    var loaded by remember { mutableStateOf(false) }
    var districtMenu by remember { mutableStateOf(false) }
    // Zero-based page into the saved locations, 10 per page.
    var locationPage by remember { mutableIntStateOf(0) }
    val notice = remember { mutableStateOf("") }
    // Messages go into notice, which PermissionBlocker shows. An empty string hides the blocker.
    val message: (String) -> Unit = { notice.value = it }
    // The permissions chosen by the last requestMissing call. PermissionBlocker shows its buttons
    // only while this is not empty.
    val permissions = remember { mutableStateOf(listOf<String>()) }
    var locations by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Random hex id for a location record that has not been saved yet.
    val newRecordId = {
        ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
    // Stores the current editor contents as the location-editor draft.
    suspend fun persistEditor() {
        // District falls back to 0 and an empty name, and recordId to an empty string, so every
        // key is present even before a save.
        val draft = JSONObject().put("venueName", venue).put("address", address)
            .put("place", place).put("village", village).put("locationPhoto", photo)
            .put("districtId", district?.first ?: 0).put("districtName", district?.second ?: "")
            .put("uncertain", uncertain).put("recordId", draftId ?: "").apply {
                // The fix is copied into a local value so the null check and the reads use one
                // snapshot of the state.
                val stored = fix
                if (stored != null) put("latitude", stored.latitude).put("longitude", stored.longitude)
                    .put("accuracyMeters", stored.accuracy).put("capturedAt", stored.capturedAt)
            }
        // Writes the whole editor as the "location-editor" snapshot. DraftStore overwrites that
        // same name after a save.
        withContext(Dispatchers.IO) {
            db.snapshot(owner, "location-editor", draft.toString())
        }
    }
    // Runs the block while marking the screen busy; failures are reported as messages.
    fun runOperation(scope: CoroutineScope, block: suspend () -> Unit) {
        // Each call starts a coroutine on the screen's scope. busy disables the capture button
        // until finally resets it.
        scope.launch {
            busy = true
            try {
                block()
            } catch (e: Exception) {
                message(e.message ?: "Could not complete the operation.")
            } finally {
                busy = false
            }
        }
    }
    // Reads the per-owner JSON array again. The Edit and Delete buttons act on these row objects.
    fun refreshLocations() {
        runOperation(scope) {
            locations = withContext(Dispatchers.IO) { db.locations(owner) }
        }
    }
    // An empty id is passed when tracking starts from the permission callback, before any record
    // exists.
    fun track(id: String) {
        context.startForegroundService(
            Intent(context, LocationTrackingService::class.java).putExtra(
                "recordId",
                id
            )
        )
    }
    // Starts tracking only when fine and coarse location were both granted. From API 29 on,
    // background location must also be granted.
    val permissionLauncher =
        rememberLauncherForActivityResult<Array<String>, Map<String, Boolean>>(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            try {
                // A permission that was not part of the request is missing from the map and does
                // not compare equal to true.
                if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true &&
                    result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                ) {
                    // Below API 29 there is no separate background permission, so tracking starts
                    // at once. From 29 on, the result map holds an entry only if background
                    // location was part of the request.
                    if (Build.VERSION.SDK_INT < 29 || result[Manifest.permission.ACCESS_BACKGROUND_LOCATION] == true)
                        track("")
                    else message(
                        "Background location is required during movement. In Settings choose Allow all the time, then start capture again."
                    )
                } else message("Location permission was not granted.")
            } catch (e: Exception) {
                // Any exception inside the callback becomes a message instead of being thrown out
                // of the result handler.
                message("Permission prompt failed: ${e.message}")
            }
        }
    // The list used when requestMissing is called with native true, which the buttons do on API 31
    // and above. It has no background permission.
    val fieldPermissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    // Clears the notice, keeps the permissions that are denied and still requestable, then
    // launches one request for all of them.
    fun requestMissing(native: Boolean) {
        message(""); permissions.value =
            (if (native) fieldPermissions else LOCATION_PERMISSIONS).filter {
                // A permission check that throws IllegalStateException is treated as denied, so
                // the request still goes out.
                val denied = try {
                    androidx.core.content.ContextCompat.checkSelfPermission(
                        context, it
                    ) == android.content.pm.PackageManager.PERMISSION_DENIED
                } catch (_: IllegalStateException) {
                    true
                }
                // For the native list a permission is kept only when the SDK is below 28,
                // PREVIEW_SDK_INT is above LOLLIPOP, or no "requested-" flag is stored for it;
                // for the other list every denied permission is kept.
                val requestable = !native || try {
                    android.os.Build.VERSION.SDK_INT < 28 || android.os.Build.VERSION.PREVIEW_SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP || !context.getSharedPreferences(
                        "field-permissions", Context.MODE_PRIVATE
                    ).getBoolean("requested-$it", false)
                } catch (_: IllegalStateException) {
                    true
                }
                // also runs the preference write for its side effect and returns denied unchanged,
                // so a permission is kept when denied && requestable.
                denied.also {
                    if (native && it) try {
                        context.getSharedPreferences(
                            "field-permissions", Context.MODE_PRIVATE
                        ).edit().putBoolean("requested-$it", true).apply()
                    } catch (_: IllegalStateException) {
                    }
                } && requestable
            }.toList()
        // With nothing left to request, the user is told location is already allowed and no dialog
        // opens.
        if (permissions.value.isNotEmpty()) permissionLauncher.launch(permissions.value.toTypedArray())
        else message("location permission is already allowed")
    }
    // Saves the editor as a location row, starts tracking for it and clears the autosaved editor.
    // It needs a fix and at least one of venue, address or place.
    val captureDraft = {
        runOperation(scope) {
            // Without a fix the block throws, and runOperation shows "Capture GPS before saving".
            val current = fix ?: error("Capture GPS before saving")
            // namedLocation is true when venue, address or place is not blank. Village alone is
            // not enough.
            if (namedLocation(venue, address, place)) {
                // With no district the location is still saved, but it is marked uncertain.
                val chosenDistrict = district; if (chosenDistrict == null) {
                    uncertain = true; message(
                    "Unknown district and incomplete address saved with estimate and GPS.")
                } else {
                    message("GPS location saved with district.")
                }
                // Runs on IO. The locality estimate is the first non-blank of village and place.
                // For example, village blank and place "Market" gives "Market". The area is fixed
                // at 30 and the id is draftId or a new random id.
                val id = withContext(Dispatchers.IO) {
                    db.captureLocation(
                        owner, current, districtCode = chosenDistrict?.first ?: 0,
                        districtName = chosenDistrict?.second.orEmpty(),
                        localityEstimate = listOf(village, place).firstOrNull { it.isNotBlank() }
                            .orEmpty(), uncertain = uncertain, areaMeters = 30, recordId = draftId ?: newRecordId(),
                            venueName = venue, address = address, place = place,
                            village = village, photo = photo,
                    )
                }
                // Storing the id makes the next capture replace the same row instead of adding
                // another.
                draftId = id
                // Writes the venue fields onto the row captureLocation just stored.
                withContext(Dispatchers.IO) {
                    db.updateMission(
                        owner,
                        id,
                        venue,
                        address,
                        place,
                        village,
                        photo
                    )
                }
                // Tracking starts for the saved id. DraftStore overwrites the editor snapshot with
                // an empty object, and the list reloads.
                track(id); DraftStore(context).clear(
                    owner,
                    "location-editor"
                ); refreshLocations()
            } else message(
                "Unknown district and incomplete address saved with estimate and GPS.")
        }
    }
    // Loads districts from the "kathmandu-districts" reference snapshot, then the saved locations.
    // When that snapshot is missing, referenceData returns an empty object and getJSONArray
    // throws. The failure becomes a message and loaded stays false.
    LaunchedEffect(owner) {
        runOperation(scope) {
            val lookups =
                withContext(Dispatchers.IO) { db.referenceData(owner, "kathmandu-districts") }
            districts = lookups.getJSONArray("districts").let { array ->
                List(array.length()) {
                    // Each district entry supplies "id" and "name" keys.
                    val item = array.getJSONObject(it); item.getInt("id") to item.getString("name")
                }
            }
            refreshLocations()
            // Setting loaded lets the autosave effect below start writing.
            loaded = true
        }
    }
    // Reruns whenever a field, the district or the fix time changes. Each change writes at once,
    // with no delay.
    LaunchedEffect(venue, address, place, village, photo, district, uncertain, fix?.capturedAt) {
        if (!loaded) return@LaunchedEffect
        // Nothing is written while every field is empty and there is neither district nor fix.
        if (listOf(venue, address, place, village, photo).any { it.isNotBlank() } ||
            district != null || fix != null
        ) persistEditor()
    }
    // debugLayout returns the modifier unchanged.
    Column(modifier = modifier.debugLayout("LocationScreen")) {
        OutlinedTextField(
            venue,
            { venue = it },
            label = { Text("Venue name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            address,
            { address = it },
            label = { Text("Address") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            place,
            { place = it },
            label = { Text("Place") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            village,
            { village = it },
            label = { Text("Gaun / village") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Read-only, so a district comes only from the menu. The Choose button toggles it.
        OutlinedTextField(
            district?.second.orEmpty(), {}, readOnly = true,
            label = { Text("District") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                TextButton(onClick = { districtMenu = !districtMenu }) {
                    Text("Choose")
                }
            },
        )
        // Choosing an item sets both the district id and the name, and closes the menu.
        DropdownMenu(districtMenu, { districtMenu = false }) {
            districts.forEach {
                DropdownMenuItem(
                    text = { Text(it.second) },
                    onClick = { district = it; districtMenu = false })
            }
        }
        // requestMissing and captureDraft both start at once. captureDraft does not wait for the
        // permission dialog, so it runs with whatever fix is already set.
        Button(
            onClick = {
                try {
                    // native is true from API 31, which requests only fine and coarse location and
                    // skips background.
                    requestMissing(Build.VERSION.SDK_INT >= 31); captureDraft()
                } catch (e: Exception) {
                    // Only exceptions thrown synchronously land here. Failures inside
                    // captureDraft's coroutine are reported by runOperation.
                    message("Landing failed: ${e.message}")
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The label switches once a fix exists.
            Text(if (fix == null) "Capture GPS & estimate" else "Save evidence")
        }
        // round(0) formats without decimals, rounding half up. For example, an accuracy of 7.6
        // shows as "±8m".
        Text(
            fix?.let { "GPS ${"%.5f".format(it.latitude)}, ${"%.5f".format(it.longitude)} ±${it.accuracy.round(0)}m" }
                ?: "GPS not captured",
            color = MaterialTheme.colorScheme.primary
        )
        // The blocker appears for any non-blank notice. Its buttons appear only while permissions
        // is not empty.
        if (notice.value.isNotBlank()) {
            PermissionBlocker(
                notice.value,
                permissions = permissions.value,
                onRequest = {
                    try {
                        // Same two steps as the main button.
                        requestMissing(Build.VERSION.SDK_INT >= 31)
                        captureDraft()
                    } catch (e: Exception) {
                        message("Landing failed: ${e.message}")
                    }
                },
                onOpenSettings = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "package:${context.packageName}".toUri(),
                        ),
                    )
                },
            )
        }
        // Saved locations are shown one page at a time.
        Text("Saved location", style = MaterialTheme.typography.titleLarge)
        // Page size 10: page 2 of 23 locations shows items 20 to 22.
        val pageLocations = locations.drop(locationPage * NexusTuning.PAGE_SIZE).take(NexusTuning.PAGE_SIZE)
        // Ceiling division: 23 locations give (23 + 9) / 10 = 3 pages, and 0 locations give 0
        // pages.
        val totalLocationPages = (locations.size + NexusTuning.PAGE_SIZE - 1) / NexusTuning.PAGE_SIZE
        pageLocations.forEach { row ->
            NexusGlassCard(Modifier.fillMaxWidth()) {
                Text(
                    row.optString("venueName"),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only non-blank parts are joined with " · ". For example, address and district
                // with blank place and village give "Main Rd · North".
                Text(
                    listOf(
                        row.optString("address"),
                        row.optString("place"),
                        row.optString("village"),
                        row.optString("districtName"),
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // optDouble gives NaN for a missing key, which this formatting prints as "NaN".
                Text(
                    "GPS ${
                        "%.5f".format(
                            row.optDouble("latitude"),
                        )
                    }, ${"%.5f".format(row.optDouble("longitude"))} ±${
                        row.optDouble("accuracyMeters").round(0)
                    }m",
                    maxLines = 2,
                )
                // Shown exactly as stored. It is blank when the row has no geocodeStatus.
                Text(
                    row.optString("geocodeStatus"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only remembers the row. The dialog below does the deleting.
                    OutlinedButton(
                        { deleting = row },
                        Modifier.weight(1f),
                        colors = danger(),
                    ) { Text("Delete") }
                    // Loads every stored field back into the editor and sets draftId to the row
                    // id, so the next capture replaces this row.
                    OutlinedButton(
                        {
                            venue = row.optString("venueName")
                            address = row.optString("address")
                            place = row.optString("place")
                            village = row.optString("village")
                            photo = row.optString("locationPhoto")
                            // The district is rebuilt from the stored id and name, even when the
                            // row was saved without one (id 0).
                            district =
                                row.optInt("districtId") to row.optString("districtName")
                            // Keys the row does not hold become NaN doubles or an empty provider
                            // string.
                            fix = CaptureFix(
                                latitude = row.optDouble("latitude"),
                                longitude = row.optDouble("longitude"),
                                accuracy = row.optDouble("accuracyMeters").toFloat(),
                                capturedAt = row.optString("capturedAt"),
                                altitude = row.optDouble("altitudeMeters"),
                                speed = row.optDouble("speedMetersPerSecond"),
                                bearing = row.optDouble("bearingDegrees"),
                                provider = row.optString("provider"),
                            )
                            uncertain = row.optBoolean("uncertain")
                            draftId = row.optString("id")
                        },
                        Modifier.weight(1f),
                    ) { Text("Edit") }
                    // Restarts the tracking service for this stored id.
                    OutlinedButton(
                        { track(row.optString("id")) },
                        Modifier.weight(1f),
                    ) { Text("Track") }
                }
            }
        }
        if (locations.isEmpty()) Text("No saved evidence", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Paging controls appear only when there is more than one page.
        if (totalLocationPages > 1) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons clamp the page, and their enabled flags stop them at either end.
                OutlinedButton({ locationPage = (locationPage - 1).coerceAtLeast(0) }, enabled = locationPage > 0) { Text("Previous") }
                Text("Page ${locationPage + 1} of $totalLocationPages", Modifier.padding(top = 10.dp))
                OutlinedButton({ locationPage = (locationPage + 1).coerceAtMost(totalLocationPages - 1) }, enabled = locationPage + 1 < totalLocationPages) { Text("Next") }
            }
        }
        // deleting is cleared only after the delete succeeds, so a failed delete keeps the dialog
        // open.
        deleting?.let { row ->
            AlertDialog(
                onDismissRequest = { deleting = null },
                title = { Text("Delete local location?") },
                text = {
                    Text(
                        "Delete ${row.optString("venueName")}, including GPS evidence, " +
                            "geocode state, photo reference, assignments, and route history. " +
                            "Paired PHOTO_ID media will be withdrawn from sync."
                    )
                },
                confirmButton = {
                    TextButton(
                        {
                            // Runs under busy. Failures become messages.
                            runOperation(scope) {
                                withContext(Dispatchers.IO) {
                                    // Rewrites the JSON array without rows carrying this id.
                                    db.deleteLocation(owner, row.optString("id"))
                                }
                                deleting = null
                                refreshLocations()
                            }
                        },
                        colors = danger()
                    ) { Text("Delete") }
                },
                dismissButton = {
                    TextButton({ deleting = null }) { Text("Cancel") }
                },
            )
        }
        // Next is enabled once at least one location is saved.
        Button(
            onNext,
            Modifier.fillMaxWidth(),
            enabled = locations.isNotEmpty()
        ) { Text("Animal") }
    }
}

/**
 * Snapshot name for the bootstrap data that holds the districts.
 */
private const val LocationCatalogSnapshotV1 = "location-catalog"
/**
 * Snapshot name for the server location catalog. deleteLocalLocationThenRefresh writes the same
 * name.
 */
private const val LocationListSnapshotV2 = "location-list-v2"
/**
 * Page size shared by locationScreenRefresh, the private LocationScreen and TerritoryPageFooter.
 */
private const val LocationPageSize = 5

// Loads the district list and the location catalog from the gateway, falling back to the
// locally stored snapshots, then keeps the current location page within range.
private suspend fun locationScreenRefresh(
    gateway: ProgramGateway,
    database: FieldDatabase,
    account: String,
    districts: MutableState<List<Pair<Int, String>>>,
    locations: MutableState<List<JSONObject>>,
    locationPage: MutableIntState
) {
    // Online, the bootstrap is saved as a snapshot and used. Offline, the saved copy is used. With
    // no saved copy, the original error is thrown again.
    val bootstrap = try {
        withContext(Dispatchers.IO) {
            val loadedBootstrap = gateway.bootstrap()
            database.snapshot(account, LocationCatalogSnapshotV1, loadedBootstrap.toString())
            loadedBootstrap
        }
    } catch (error: Exception) {
        // The snapshot pair's first item is the stored JSON text.
        withContext(Dispatchers.IO) { database.snapshot(account, LocationCatalogSnapshotV1) }?.let { JSONObject(it.first) } ?: throw error
    }
    // A bootstrap without "districts" gives an empty district list instead of failing.
    val districtValues = bootstrap.optJSONArray("districts") ?: JSONArray()
    districts.value = (0 until districtValues.length()).map { offset ->
        val district = districtValues.getJSONObject(offset)
        // Bootstrap districts use "districtId" and "districtName" keys.
        district.getInt("districtId") to district.getString("districtName")
    }
    // Unlike the bootstrap, a catalog failure with no snapshot falls back to an empty array
    // instead of throwing.
    val loadedLocations = try {
        withContext(Dispatchers.IO) {
            gateway.locationCatalog().also { database.snapshot(account, LocationListSnapshotV2, it.toString()) }
        }
    } catch (error: Exception) {
        withContext(Dispatchers.IO) { database.snapshot(account, LocationListSnapshotV2)?.let { JSONArray(it.first) } } ?: JSONArray()
    }
    // Each array element becomes a JSONObject row.
    locations.value = (0 until loadedLocations.length()).map(loadedLocations::getJSONObject)
    // Keeps the page within range. For example, 12 locations with 5 per page make the last index
    // 11 / 5 = 2, so page 4 becomes 2. With 0 locations, -1 / 5 truncates to 0.
    locationPage.intValue = locationPage.intValue.coerceAtMost(((locations.value.size - 1) / LocationPageSize).coerceAtLeast(0))
}

// Program-locations page: the draft actions, the district, venue and address fields,
// the capture preview, and the saved-location list with paging.
@Composable
private fun LocationScreen(
    db: FieldDatabase,
    owner: String,
    gateway: ProgramGateway,
    scope: CoroutineScope,
    programme: Programme,
    initialDraft: FieldRecord?,
    message: (String) -> Unit,
    openDrafts: () -> Unit,
    onSaved: () -> Unit
) {
    // The cast needs an Activity as the composition's context.
    val activity = LocalContext.current as Activity
    val draftId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Districts are plain names here, taken from the downloaded master.
    val districts = remember { mutableStateOf(emptyList<String>()) }
    val locations = remember { mutableStateOf(emptyList<JSONObject>()) }
    val loaded = remember { mutableStateOf(false) }
    val districtMenu = remember { mutableStateOf(false) }
    val district = remember { mutableStateOf<String?>(null) }
    val venue = remember { mutableStateOf("") }
    // The fix is kept as the formatted text from detectVenueAddress, not as a CaptureFix.
    val fix = remember { mutableStateOf<String?>(null) }
    val place = remember { mutableStateOf("") }
    val village = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf("") }
    val locationPage = remember { mutableIntStateOf(0) }
    var uncertain by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    // Every venue photo uses the same venue.jpg file under cache/camera, so each capture
    // overwrites the last.
    val file = cameraPhotoFile(activity)

    // Runs one background action at a time, showing progress and reporting failures.
    fun runOperation(action: suspend () -> Unit) {
        // Launched on the scope the caller passed in.
        scope.launch {
            busy.value = true
            try {
                action()
            } catch (e: Exception) {
                message(e.message ?: "Operation failed.")
            } finally {
                busy.value = false
            }
        }
    }

    // After a successful capture, the file is turned into a JPEG data URI with its longer side at
    // most 1024 pixels.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) runOperation {
            photo.value = compressCapturedPhoto(file, 1024)
            message("Venue photo captured.")
        }
    }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    PageColumn {
        // Remembered with its keys, so a new gateway, database or owner gives a new callback.
        val onLoad = remember(scope, message, gateway, db, owner) { {
            runOperation {
                // The master is downloaded, stored in the "location-master" snapshot, and then
                // shown.
                val master = gateway.downloadLocationMaster(owner)
                db.saveLocationMaster(owner, master)
                districts.value = master.districts
                locations.value = master.locations
                // Returns to the first page, since the list was replaced.
                locationPage.intValue = 0
                message("Downloaded allotted districts and saved venues for offline use.")
            }
        } }

        // Unbounded increments. The Next button's enabled flag keeps the page within range.
        val onPageForward = remember { { locationPage.intValue += 1; Unit } }

        val onPageBack = remember { { locationPage.intValue -= 1; Unit } }

        // Always opens the menu. Closing happens through dismissal or a selection.
        val onDistrictToggle = remember { { districtMenu.value = true } }

        val onDistrictDismiss = remember { { districtMenu.value = false } }

        val onVenueChanged = remember { { given: String -> venue.value = given } }

        val onPlaceChanged = remember { { given: String -> place.value = given } }

        val onVillageChanged = remember { { given: String -> village.value = given } }

        val onAddressChanged = remember { { given: String -> address.value = given } }

        // Saves the editor fields as a LOCATION record. The first save keeps the new id, and later
        // saves must return that same id or the check fails.
        val onSave = remember(scope, message, activity, db, owner, programme, draftId, onSaved) { {
            runOperation {
                // The fix is stored as the detected text, and the photo as its data URI.
                val values = JSONObject().put("district", district.value).put("venue", venue.value).put("address", address.value).put("place", place.value).put("village", village.value).put("fix", fix.value).put("photo", photo.value)
                val id = draftId.value
                if (id == null) {
                    draftId.value = db.save(owner, programme, RecordKind.LOCATION, values)
                } else {
                    check(db.save(owner, programme, RecordKind.LOCATION, values, id) == id) { "The location draft could not be updated." }
                }
                // This check runs after the save, so an uncertain draft is still written. Only the
                // message and onSaved are skipped.
                check(!uncertain) { "Verify the saved location against server records before saving again." }
                // The message depends on the connection state at the moment of saving.
                message(if (isOnline(activity)) "Location saved; submit the draft to upload it." else "Location saved as a reviewable offline draft.")
                onSaved()
            }
        } }

        // Needs a saved draft. It saves the current fields again under that id and reports the
        // draft as queued.
        val onSubmit = remember(scope, message, draftId, db, owner, programme, onSaved) { {
            runOperation {
                val id = draftId.value
                check(id != null) { "Save the location into Saved drafts before submitting." }
                check(!uncertain) { "Verify the saved location against server records before submitting again." }
                val values = JSONObject().put("district", district.value).put("venue", venue.value).put("address", address.value).put("place", place.value).put("village", village.value).put("fix", fix.value).put("photo", photo.value)
                check(db.save(owner, programme, RecordKind.LOCATION, values, id) == id) { "The location draft could not be updated." }
                message("Location draft queued for submission.")
                onSaved()
            }
        } }

        SmSectionHeader("Program Locations", Icons.Outlined.LocationOn)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = openDrafts) { Text("Saved drafts") }
            TextButton(onClick = onLoad, enabled = !busy.value) { Text("Load master") }
        }
        // The verify button appears only when the page was opened on an existing draft.
        if (initialDraft != null) {
            val onDraftAction = remember(scope, message, activity, owner, initialDraft, onSaved) { {
                runOperation {
                    // Offline, this throws, and the message asks the user to verify online.
                    check(isOnline(activity)) { "Verify old location drafts online before taking a new program location." }
                    // resubmitLocation saves the draft's stored payload for sync, not the editor
                    // fields.
                    resubmitLocation(activity, owner, initialDraft)
                    message("Saved draft verified.")
                    onSaved()
                }
            } }
            OutlinedButton(onClick = onDraftAction, enabled = !busy.value) { Text("Verify or discard current draft") }
        }
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        val values = locations.value
        Text("1. Select allotted district", fontWeight = FontWeight.Bold)
        Box {
            OutlinedButton(onClick = onDistrictToggle, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text(district.value ?: "Select district") }
            DropdownMenu(expanded = districtMenu.value, onDismissRequest = onDistrictDismiss) {
                // Choosing a district resets the fix, photo, place, village and address. The venue
                // name is kept.
                districts.value.forEach { entry -> DropdownMenuItem(text = { Text(entry) }, onClick = { district.value = entry; fix.value = null; photo.value = ""; place.value = ""; village.value = ""; address.value = ""; districtMenu.value = false }) }
            }
        }
        Text("2. Enter venue name", fontWeight = FontWeight.Bold)
        // The venue can be typed only after a district is chosen.
        OutlinedTextField(
            value = venue.value,
            onValueChange = onVenueChanged,
            modifier = Modifier.fillMaxWidth(),
            enabled = district.value != null && !busy.value,
            label = { Text("Program venue") },
            placeholder = { Text("Exact venue name") },
            singleLine = true
        )
        // Detection needs a district and a venue name, and no running operation.
        val canFix = !busy.value && district.value != null && venue.value.isNotBlank()
        // detectVenueAddress overwrites place, village and address. Any field the geocoder cannot
        // fill comes back blank.
        val onFix = remember(scope, message, activity, this) { {
            runOperation {
                val detected = detectVenueAddress(activity)
                fix.value = detected.fix
                place.value = detected.place
                village.value = detected.village
                address.value = detected.address
            }
        } }
        Button(onClick = onFix, modifier = Modifier.fillMaxWidth(), enabled = canFix) {
            Text(if (fix.value == null) "Detect address" else "Detect address again")
        }
        // The address fields and the photo step appear only after a detection.
        if (fix.value != null) {
            SmCard(color = Color(0xFFEAF0F8)) {
                Text(venue.value, fontWeight = FontWeight.Bold)
                Text(district.value.orEmpty(), fontSize = 12.sp)
                Text(fix.value.orEmpty(), fontSize = 12.sp)
            }
            Text("Confirm the address detected at the venue. Complete missing fields when offline.", color = teal, fontSize = 12.sp)
            OutlinedTextField(value = place.value, onValueChange = onPlaceChanged, modifier = Modifier.fillMaxWidth(), label = { Text("Place") })
            OutlinedTextField(value = village.value, onValueChange = onVillageChanged, modifier = Modifier.fillMaxWidth(), label = { Text("Village or division") })
            OutlinedTextField(value = address.value, onValueChange = onAddressChanged, modifier = Modifier.fillMaxWidth(), label = { Text("Full address") })
            // The FileProvider authority is the package name plus ".fileprovider". A failure to
            // build the URI or start the camera becomes a message.
            val onCapture = remember(camera, activity, file, message) { {
                runCatching {
                    camera.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file))
                }.onFailure { message(it.message ?: "Camera is unavailable.") }
                Unit
            } }
            OutlinedButton(onClick = onCapture, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text(if (photo.value.isBlank()) "Capture venue photo" else "Retake venue photo")
            }
            // The photo is held as a data URI; only the Base64 part after the comma is decoded.
            val preview = remember(photo.value) {
                // Any decode failure, or bytes that are not an image, gives null and no preview.
                runCatching {
                    val bytes = Base64.decode(photo.value.substringAfter(','), Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }.getOrNull()
            }
            preview?.let { Image(bitmap = it, contentDescription = "Captured venue", modifier = Modifier.fillMaxWidth().height(110.dp)) }
        }
        // Saving needs a loaded screen, no running operation, no uncertain flag, a detected fix
        // and a photo.
        val canSave = loaded.value && !busy.value && !uncertain && fix.value != null && photo.value.isNotBlank()
        Button(onClick = onSave, modifier = Modifier.fillMaxWidth(), enabled = canSave, colors = ButtonDefaults.buttonColors(containerColor = smBlue)) { Text("Save location as draft") }
        if (uncertain) Notice("A previous legacy submission needs verification. Check the server location list before submitting this draft again.")
        val canSubmit = loaded.value && !busy.value
        OutlinedButton(onClick = onSubmit, modifier = Modifier.fillMaxWidth(), enabled = canSubmit) { Text("Submit selected draft") }
        Text("My program locations", fontWeight = FontWeight.Bold)
        if (values.isEmpty()) Text("No saved locations downloaded. New offline locations appear in Saved drafts until synced.", fontSize = 12.sp)
        // Shows one page of five. The card colour depends on the row's used flag.
        values.drop(locationPage.intValue * LocationPageSize).take(LocationPageSize).forEach { row ->
            SmCard(color = Color(if (row.optBoolean("used")) 0xFFEAF0F8 else 0xFFFFF4DF)) {
                // Catalog rows use "admin_district" and "program_venue" keys, not the editor's key
                // names.
                Text(
                    text = "${row.optString("admin_district")} - ${row.optString("program_venue")}",
                    fontWeight = FontWeight.Bold
                )
                Text(row.optString("address"), fontSize = 12.sp)
                // Rows marked sync_failed get a warning to check the server first.
                if (row.optBoolean("sync_failed")) {
                    Text(
                        text = "A previous submission did not verify. Check server records before submitting again.",
                        color = smRed,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Delete is offered only for unused rows, while online, with nothing running and
                // no other deletion pending. The online check is taken when the screen is
                // composed.
                TextButton(
                    onClick = { deleting = row },
                    enabled = !row.optBoolean("used") && isOnline(activity) && !busy.value && deleting == null
                ) { Text("Verify and delete") }
            }
        }
        // Paging appears only when there are more than five rows.
        if (values.size > LocationPageSize) Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            TextButton(onClick = onPageBack, enabled = locationPage.intValue > 0) { Text("Previous") }
            Text("Page ${locationPage.intValue + 1}")
            // Next stays enabled while another full or partial page remains. For example, 11 rows
            // allow pages 0 to 2.
            TextButton(onClick = onPageForward, enabled = (locationPage.intValue + 1) * LocationPageSize < values.size) { Text("Next") }
        }
        // Explains why delete buttons stay disabled offline.
        if (!isOnline(activity)) Text("Location deletion requires an online unused-status check.", color = teal, fontSize = 12.sp)
    }
}

/**
 * Venue draft editor. On start it restores a draft, either from initialDraft's payload or from the
 * per-programme draft snapshot, then loads districts and the location list. Every edit is
 * autosaved to that snapshot after a 300 ms pause. Saving stores a LOCATION record with two
 * reference numbers. Submission readiness depends on fix accuracy. Local-only drafts can be
 * deleted, which reloads the server catalog.
 */
@Composable
public fun LocationScreen(
    activity: Activity,
    gateway: ProgramGateway,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    onSaved: () -> Unit,
    message: (String) -> Unit,
    openDrafts: () -> Unit,
    initialDraft: FieldRecord? = null
) {
    var venue by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var village by remember { mutableStateOf("") }
    // The state objects are kept so locationScreenRefresh can write districts, locations and the
    // page from outside.
    val districtsState = remember { mutableStateOf(emptyList<Pair<Int, String>>()) }
    var districts by districtsState
    var district by remember { mutableStateOf<Pair<Int, String>?>(null) }
    val locationsState = remember { mutableStateOf(emptyList<JSONObject>()) }
    var locations by locationsState
    var fix by remember { mutableStateOf<CaptureFix?>(null) }
    var photo by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var uncertain by remember { mutableStateOf(false) }
    var districtMenu by remember { mutableStateOf(false) }
    val locationPageState = remember { mutableIntStateOf(0) }
    var locationPage by locationPageState
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Starts as the draft being edited. It is reset when the owner or the draft changes.
    var draftId by remember(owner, initialDraft?.id) { mutableStateOf(initialDraft?.id) }
    val scope = rememberCoroutineScope()
    // Per-owner camera file, named by a hash of the owner rather than the owner itself
    val captureFile = remember(owner) {
        // The first 12 bytes of the SHA-256 digest become 24 hex characters, giving names like
        // "location-<24 hex>.jpg".
        val ownerHash = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
        // mkdirs makes sure the camera folder exists before the file is handed to the camera.
        val captureRoot = File(activity.cacheDir, "camera").also(File::mkdirs)
        File(captureRoot, "location-$ownerHash.jpg")
    }
    // Loads districts and the location list, with snapshot fallbacks, and keeps the page within
    // range.
    suspend fun refresh() = locationScreenRefresh(
        gateway,
        db,
        owner,
        districtsState,
        locationsState,
        locationPageState
    )

    suspend fun persistEditor() {
        // Same keys as the saved record, so a restored draft fills the same fields.
        val saved = JSONObject()
            .put("venueName", venue)
            .put("address", address)
            .put("place", place)
            .put("village", village)
            .put("locationPhoto", photo)
            .put("uncertain", uncertain)
            .put("districtId", district?.first ?: 0)
            .put("districtName", district?.second.orEmpty()).apply {
                // Coordinates, accuracy and time are written only when a fix exists.
                fix?.let {
                    put("latitude", it.latitude).put("longitude", it.longitude)
                        .put("accuracyMeters", it.accuracy.toDouble())
                        .put("capturedAt", it.capturedAt)
                }
                // recordId is written only once a record exists, which lets a restored draft
                // update that record.
                draftId?.let { put("recordId", it) }
            }
        withContext(Dispatchers.IO) {
            // Overwrites the per-programme draft snapshot with the whole editor.
            db.replaceLocationDraft(owner, programme, saved)
        }
    }

    // db.save receives draftId, which is null for a new record. The returned id is stored so later
    // saves update the same record.
    fun store(saved: JSONObject): String =
        db.save(owner, programme, RecordKind.LOCATION, saved, draftId).apply { draftId = this }

    // Three outcomes: cancelled, success with no file, or success with a file to compress.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (!success || !captureFile.exists()) {
            // A cancelled capture that left a partial file deletes it.
            if (!success && captureFile.length() > 0) captureFile.delete()
            // Success with no file gives "No photo was returned". A cancel gives "Photo capture
            // was cancelled".
            message(if (success) "No photo was returned. Try capture again." else "Photo capture was cancelled.")
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            busy = true
            runCatching {
                // Compression runs on IO. The result is a data URI.
                withContext(Dispatchers.IO) { compressCapturedPhoto(captureFile, 1024) }
            }.onSuccess {
                photo = it
                message("Photo added to this venue draft.")
            }.onFailure { error ->
                if (error is CancellationException) throw error
                message("The photo could not be prepared: ${error.message}")
            }
            // The capture file is deleted after compression, whether it succeeded or failed.
            captureFile.delete()
            busy = false
        }
    }
    rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }
    // Restores the draft, then loads districts and locations. Each has its own error handling.
    LaunchedEffect(owner, initialDraft?.id) {
        try {
            val saved = withContext(Dispatchers.IO) {
                // A new draft resumes from the snapshot. An existing record is decoded from its
                // payload, which also replaces the snapshot.
                if (initialDraft == null) {
                    db.locationDraft(owner, programme)
                } else {
                    TrainingDraftCodec.location(
                        File(activity.filesDir, "field-media"),
                        initialDraft.payload
                    )?.also {
                        db.replaceLocationDraft(owner, programme, it)
                    }
                }
            }
            // A null result, such as no snapshot or a payload that fails to decode, leaves the
            // editor empty.
            if (saved != null) {
                venue = saved.optString("venueName")
                address = saved.optString("address")
                place = saved.optString("place")
                village = saved.optString("village")
                photo = saved.optString("locationPhoto")
                uncertain = saved.optBoolean("uncertain")
                // A blank recordId becomes null, so the next save creates a record.
                draftId = saved.optString("recordId").takeIf(String::isNotBlank)
                // A district is restored only for an id above 0, since 0 stands for none chosen.
                if (saved.optInt("districtId") > 0) {
                    district = saved.getInt("districtId") to saved.optString("districtName")
                }
                // capturedAt is stored either as epoch millis or as an ISO-8601 instant
                val capturedAt = (saved.opt("capturedAt") as? Number)?.toLong()
                    ?: runCatching { Instant.parse(saved.optString("capturedAt")).toEpochMilli() }.getOrNull()
                // The fix is rebuilt only when a time and both coordinates are present. A missing
                // accuracy becomes 9999, which is above the 50 m limit, so submission stays
                // blocked until a new capture.
                if (capturedAt != null && saved.has("latitude") && saved.has("longitude")) {
                    fix = CaptureFix(
                        saved.getDouble("latitude"),
                        saved.getDouble("longitude"),
                        saved.optDouble("accuracyMeters", 9999.0).toFloat(),
                        Instant.ofEpochMilli(capturedAt).toString()
                    )
                }
            }
            // A non-empty capture file still on disk is taken as the photo and then deleted.
            if (captureFile.exists() && captureFile.length() > 0) {
                photo = withContext(Dispatchers.IO) { compressCapturedPhoto(captureFile, 1024) }
                captureFile.delete()
            }
            // loaded is set only after a successful restore. If the restore fails, autosave never
            // starts.
            loaded = true
        } catch (e: Exception) {
            message("The venue draft could not be restored: ${e.message}")
        }
        try {
            // Runs even when the restore failed. A failure here only shows a message.
            refresh()
        } catch (e: Exception) {
            message(e.message ?: "Connect to load allotted districts.")
        }
    }
    // Every key change cancels the running effect and starts a new one. Edits within 300 ms
    // therefore give one write. For example, five quick keystrokes write once.
    LaunchedEffect(loaded, venue, address, place, village, photo, district, uncertain, draftId, fix) {
        if (!loaded) return@LaunchedEffect
        delay(300)
        try {
            persistEditor()
        } catch (e: CancellationException) {
            // The cancellation caused by the next edit is passed on, not reported as a save
            // failure.
            throw e
        } catch (e: Exception) {
            message("The current venue edits could not be saved: ${e.message}")
        }
    }
    PageColumn(true) {
        // Back goes to the drafts list for a new draft, or to onSaved when an existing draft is
        // being edited.
        BackHandler { if (initialDraft == null) openDrafts() else onSaved() }
        RemoteHeader(
            programme,
            if (initialDraft == null) "Venue Drafts" else "Edit Venue Draft",
            "Capture, review and save the site",
            if (initialDraft == null) openDrafts else onSaved
        )
        InfoCard(
            "Capture venue details",
            "Enter site details, capture GPS/photo evidence where available, then save locally for checks and upload."
        )
        InfoCard(
            androidx.compose.ui.text.buildAnnotatedString {
                append("New location draft")
                append("  ")
                withStyle(androidx.compose.ui.text.SpanStyle(color = RemoteColours.Brand)) {
                    // Shows step 1 of 2 before a fix and step 2 of 2 after one.
                    append(questionProgressText(if (fix == null) 1 else 2, 2))
                }
            },
            "Mild warnings appear here only. Uncaptured evidence is confirmed when saved to drafts."
        )
        // With no districts cached, the district picker is replaced by guidance.
        if (districts.isEmpty()) {
            InfoCard(
                "No assigned districts cached",
                "Connect once and refresh this form. Only allotted location targets are shown for the selected programme."
            )
        } else {
            // "Step 3 of 9" shows only while no district is chosen. The form fields below follow
            // the same pattern with steps 4 to 7.
            DropdownField(
                "Allotted district",
                equalityDistrictLabel(district),
                district?.second.orEmpty(),
                "Choose district",
                hasValue = district != null,
                progressIndex = if (district == null) 3 else null,
                progressTotal = if (district == null) 9 else null,
                expanded = districtMenu,
                onToggle = { districtMenu = !districtMenu },
                onDismiss = { districtMenu = false }
            ) {
                districts.forEach { item ->
                    DropdownMenuItem(
                        { Text(equalityDistrictLabel(item), fontWeight = FontWeight.Bold) },
                        { district = item; districtMenu = false }
                    )
                }
            }
        }
        // Five rows per page, starting at locationPage times five.
        val remaining = locations.drop(locationPage * LocationPageSize).take(LocationPageSize)
        if (locations.isNotEmpty()) {
            Text("Drafts and submitted locations", fontWeight = FontWeight.Black)
            remaining.forEach { item ->
                val recordId = item.optString("recordId")
                // A row counts as pending when its sync status is not SYNCED, or when its photo
                // upload is neither MEDIA_NONE nor MEDIA_ACCEPTED.
                val pending = item.optString("syncStatus") != DeliveryState.SYNCED.name ||
                    item.optString("photoUpload").let {
                        it != EqualityRecord.MEDIA_NONE && it != EqualityRecord.MEDIA_ACCEPTED
                    }
                // The title is the participantId, or the venue name when that is blank. Edit opens
                // the drafts list only for pending rows. Delete is offered only for ids starting
                // with "local-".
                LocalRecordRow(
                    item.optString("participantId").ifBlank { item.optString("venueName") },
                    equalityDistrictLabel(item),
                    item.optString("syncStatus"),
                    item.optString("locationPhotoPath").isNotBlank(),
                    false,
                    pending,
                    onEdit = { if (pending) openDrafts() },
                    onDelete = if (recordId.startsWith("local-")) {
                        { deleting = item }
                    } else null
                ) { openDrafts() }
            }
            // The footer moves between pages of five and hides itself when there is only one page.
            TerritoryPageFooter(locations.size, locationPage, { locationPage = it })
        }
        // The preview joins the district id and the trimmed venue. For example, district 4 and "
        // Hall " give "4-Hall". With neither set, it says the number is given when saved.
        ReferenceNumberPreview(
            "Venue reference number",
            location = venue,
            district = if (district == null) "" else equalityDistrictCode(district)
        )
        FormField(
            venue,
            { venue = it },
            "Venue name / site name",
            Modifier.fillMaxWidth(),
            progressIndex = if (venue.isBlank()) 4 else null,
            progressTotal = if (venue.isBlank()) 9 else null
        )
        FormField(
            place,
            { place = it },
            "Place",
            Modifier.fillMaxWidth(),
            progressIndex = if (place.isBlank()) 5 else null,
            progressTotal = if (place.isBlank()) 9 else null
        )
        FormField(
            address,
            { address = it },
            "Address / locality",
            Modifier.fillMaxWidth(),
            progressIndex = if (address.isBlank()) 6 else null,
            progressTotal = if (address.isBlank()) 9 else null,
            singleLine = false,
            minLines = 2
        )
        FormField(
            village,
            { village = it },
            "Village / camp / area",
            Modifier.fillMaxWidth(),
            progressIndex = if (village.isBlank()) 7 else null,
            progressTotal = if (village.isBlank()) 9 else null
        )
        Text(
            "Device evidence capture",
            color = RemoteColours.Brand,
            fontWeight = FontWeight.Black
        )
        // Enabled only with camera and fine-location grants and no running operation. It takes a
        // GPS fix, deletes any old capture file, then opens the camera. busy is cleared as soon as
        // the camera opens, and the camera callback sets it again for compression.
        SuccessOutlinedButton(Modifier.fillMaxWidth(), activity.canCapture(), busy, {
            scope.launch {
                busy = true
                runCatching {
                    fix = captureGps(activity)
                    captureFile.delete()
                    camera.launch(captureFile.uri(activity))
                }.onFailure { message(it.message ?: "Unable to capture location.") }
                busy = false
            }
        }) { Text(if (busy) "Capturing..." else "Capture GPS + photo", fontWeight = FontWeight.Black) }
        // The time and the truncated accuracy are shown. The colour changes when accuracy is above
        // 50 m or the district check flags the fix.
        fix?.let {
            Text(
                "Captured ${it.capturedAt} UTC; accuracy ${it.accuracy.toInt()} m.",
                color = if (equalityLocationNeedsReview(it.accuracy) || equalityDistrictBoundarySuspect(it, district?.first ?: 0)) {
                    MaterialTheme.colorScheme.onErrorContainer
                } else {
                    RemoteColours.Brand
                }
            )
            // Accuracy above 50 m allows a local save, but the save button needs submission
            // readiness, so it stays disabled.
            if (equalityLocationNeedsReview(it.accuracy)) {
                Text(
                    "Accuracy is above ${EqualityApiContract.MAX_ACCURACY_METERS} m. The venue can be saved locally, but submission is blocked until indoor recapture, review or home correction is recorded.",
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
            // equalityDistrictBoundarySuspect returns false in this file, so this warning never
            // shows.
            if (equalityDistrictBoundarySuspect(it, district?.first ?: 0)) {
                Text(
                    "For testing aid, captured GPS is outside the device-local district boundary envelope. Submission is blocked until the venue, accuracy or district is corrected.",
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }
        if (photo.isNotBlank()) {
            Text(
                "Location photograph attached and will upload privately by signed-in Northwind username.",
                color = RemoteColours.Brand
            )
        }
        // The flag is saved with the draft and the record. It does not block saving here.
        FormSwitch(
            uncertain,
            { uncertain = it },
            "Approximate or uncertain location",
            "Use only when the field team genuinely lacks sufficient evidence."
        )
        PrimaryButton(Modifier.fillMaxWidth(), true, { openDrafts() }) {
            Text("Open existing drafts", fontWeight = FontWeight.Bold)
        }
        // Enabled only with all four text fields, a district and a ready fix: present, accuracy at
        // most 50 m, and not flagged by the district check. For example, 50.0 m passes and 50.5 m
        // does not.
        PrimaryButton(
            Modifier.fillMaxWidth(),
            venue.isNotBlank() && address.isNotBlank() && place.isNotBlank() &&
                village.isNotBlank() && district != null &&
                equalityLocationSubmissionReady(fix, district?.first ?: 0),
            {
                // The click checks the fields again, and any failure becomes a message.
                runCatching {
                    if (venue.isBlank() || address.isBlank() || place.isBlank() || village.isBlank()) {
                        error("Venue, address, place and village/camp/area are required.")
                    }
                    val selectedDistrict = requireNotNull(district) { "Select a district." }
                    // The button is enabled only with a fix, so this normally succeeds.
                    val selectedFix = requireNotNull(fix)
                    if (equalityDistrictBoundarySuspect(selectedFix, selectedDistrict.first)) {
                        error(
                            "The device-local GPS district envelope does not match the selected district. " +
                                "Verify the venue, accuracy and district before saving or submitting."
                        )
                    }
                    // The counters are written before store runs, so the numbers are used up even
                    // if the store fails.
                    val numbers = db.nextNumbers(owner, programme.name)
                    // The programme number and the overall number both use the
                    // equalityReferenceNumber format. For example, district "Eastfield" and number
                    // 42 give "EAS-<date digits>-0042".
                    val saved = store(
                        JSONObject()
                            .put("venueName", venue)
                            .put("address", address)
                            .put("place", place)
                            .put("village", village)
                            .put("districtId", selectedDistrict.first)
                            .put("districtName", selectedDistrict.second)
                            .put("latitude", selectedFix.latitude)
                            .put("longitude", selectedFix.longitude)
                            .put("accuracyMeters", selectedFix.accuracy.toDouble())
                            .put("capturedAt", selectedFix.capturedAt)
                            .put(
                                "programmeReferenceNumber",
                                equalityReferenceNumber(selectedDistrict.second, selectedFix.capturedAt, numbers.first)
                            )
                            .put("uniqueReferenceNumber", equalityReferenceNumber(selectedDistrict.second, selectedFix.capturedAt, numbers.second))
                            .put("uncertain", uncertain)
                            .put("locationPhoto", photo)
                    )
                    // The caller is told before the message is set.
                    onSaved()
                    message(
                        if (equalityDistrictBoundarySuspect(selectedFix, selectedDistrict.first)) {
                            "Venue draft $saved is saved locally, but submission stays blocked for captured GPS/district testing aid verification."
                        } else if (equalityLocationNeedsReview(selectedFix.accuracy)) {
                            "Venue draft $saved is saved locally, but submission stays blocked until GPS accuracy review is completed."
                        } else {
                            "Venue $saved is marked ready to submit."
                        }
                    )
                }.onFailure { message(it.message ?: "Unable to save venue.") }
            }
        ) { Text("Save venue as ready to submit", fontWeight = FontWeight.Bold) }
        // Clears only the editor fields. draftId is kept, so a later save still updates the same
        // record.
        SecondaryButton(Modifier.fillMaxWidth(), true, {
            venue = ""
            address = ""
            place = ""
            village = ""
            district = null
            fix = null
            photo = ""
            uncertain = false
            message("Location capture fields cleared.")
        }) { Text("Clear capture fields", fontWeight = FontWeight.Bold) }
    }
    // Opened only for rows whose id starts with "local-". The dialog shows the id without that
    // prefix.
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete location from list?") },
            text = {
                Text(
                    "This local-only venue draft (${item.optString("recordId").removePrefix("local-")}) will be removed from this device list. No submitted, retained, deletion-requested or deleted-by-sync server area is cleared by this action."
                )
            },
            confirmButton = {
                Button(
                    {
                        // The id is read before deleting is cleared, which closes the dialog.
                        val recordId = item.optString("recordId")
                        deleting = null
                        scope.launch {
                            busy = true
                            runCatching {
                                // Deletes the outbox and record rows, then reloads the server
                                // catalog into its snapshot.
                                activity.deleteLocalLocationThenRefresh(
                                    db,
                                    owner,
                                    recordId,
                                    programme,
                                    gateway
                                )
                            }.onSuccess {
                                message(
                                    "The local-only venue draft has been removed from this device list. Synced venue fields are reloaded from the server; other data remains only in the normal server retention and restoration record."
                                )
                            }.onFailure {
                                // On failure the list is reloaded from the gateway or snapshots,
                                // and the error is shown.
                                refresh()
                                message("The local location draft could not be deleted: ${it.message}")
                            }
                            busy = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) { Text("Delete locally") }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Simpler venue form. It loads districts from the gateway and local LOCATION records, captures a
 * GPS fix and a photo file path, and saves the fields as a LOCATION record. Submitting resends an
 * existing draft unchanged.
 */
@Composable
fun LocationScreen(
    gateway: ProgramGateway,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    initialDraft: FieldRecord?,
    onSaved: () -> Unit,
    message: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The cast needs an Activity as the composition's context.
    val activity = LocalContext.current as Activity
    var districts by remember { mutableStateOf(emptyList<Pair<Int, String>>()) }
    var locations by remember { mutableStateOf(emptyList<FieldRecord>()) }
    var locationPage by remember { mutableIntStateOf(0) }
    var venue by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var village by remember { mutableStateOf("") }
    var district by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var fix by remember { mutableStateOf<CaptureFix?>(null) }
    var photo by remember { mutableStateOf("") }
    // A read-only val, so uncertain is always saved as false.
    val uncertain by remember { mutableStateOf(false) }
    var districtMenu by remember { mutableStateOf(false) }
    var draftId by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Runs a background operation while the screen is marked busy; failures are reported through message.
    fun runOperation(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                block()
            } catch (e: Exception) {
                // With no exception message, the exception's own text is shown.
                message(e.message ?: e.toString())
            } finally {
                busy = false
            }
        }
    }

    // The file name uses the time of first composition and sits directly in the cache folder. It
    // stays the same for this composition, so retakes overwrite it.
    val photoFile = remember { File(activity.cacheDir, "location-${System.currentTimeMillis()}.jpg") }
    // The photo is stored as the file's absolute path, not as a data URI as in the other editors.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photo = photoFile.absolutePath
    }

    PageColumn {
        // Text fields are trimmed. The fix keys are added only once a fix exists.
        fun payload(): JSONObject = JSONObject()
            .put("venueName", venue.trim())
            .put("districtId", district?.first ?: 0)
            .put("districtName", district?.second ?: "")
            .put("place", place.trim())
            .put("village", village.trim())
            .put("address", address.trim())
            .put("locationPhoto", photo)
            .put("uncertain", uncertain)
            .apply {
                fix?.let {
                    put("latitude", it.latitude)
                    put("longitude", it.longitude)
                    put("accuracyMeters", it.accuracy)
                    put("capturedAt", it.capturedAt)
                }
            }

        Button(onClick = {
            runOperation {
                // Districts come from the gateway. Locations are this owner's records of kind
                // LOCATION for the programme.
                districts = gateway.districts()
                locations = db.records(owner, programme).filter { it.kind == RecordKind.LOCATION }
                locationPage = 0
            }
        }, enabled = !busy) { Text("1. Load Saved Program Locations") }
        // Does something only when the page was opened on a draft. It resends that draft's stored
        // payload.
        Button(onClick = {
            runOperation {
                if (initialDraft != null) {
                    resubmitLocation(activity, owner, initialDraft)
                    message("Program location submitted")
                    onSaved()
                }
            }
        }, enabled = !busy) { Text("2. Submit Saved Program Location") }
        Box {
            OutlinedButton(onClick = { districtMenu = true }, modifier = Modifier.fillMaxWidth()) {
                Text(district?.second ?: "Select district", Modifier.weight(1f))
                Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = districtMenu, onDismissRequest = { districtMenu = false }) {
                // Picking the district that is already selected changes nothing.
                districts.forEach { item ->
                    DropdownMenuItem(text = { Text(item.second) }, onClick = {
                        if (district?.first != item.first) {
                            district = item
                            // Changing the district clears the captured location details.
                            fix = null; photo = ""; address = ""; place = ""; village = ""
                        }
                        districtMenu = false
                    })
                }
            }
        }
        LabeledField(venue, "Program location name (optional)") { venue = it }
        Button(onClick = {
            runOperation {
                // captureGps's result replaces the fix. The card below appears only when it is not
                // null.
                fix = captureGps(activity)
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.MyLocation, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (fix == null) "3. Create Program Location" else "Recapture GPS")
        }
        if (fix != null) {
            SmCard {
                Text(venue, fontWeight = FontWeight.Bold)
                Text(district?.second ?: "", fontSize = 12.sp)
                // Coordinates use five decimals and the accuracy is truncated. For example,
                // 12.3456789 and 8.9 show as "12.34568" and "±8 m".
                Text("${"%.5f".format(fix!!.latitude)}, ${"%.5f".format(fix!!.longitude)} · ±${fix!!.accuracy.toInt()} m", fontSize = 12.sp)
            }
        }
        LabeledField(place, "Place") { place = it }
        LabeledField(village, "Village") { village = it }
        LabeledField(address, "Address / landmark") { address = it }
        OutlinedButton(onClick = {
            try {
                // Uses the same FileProvider authority as the other editors. A failure shows a
                // message instead of opening the camera.
                camera.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", photoFile))
            } catch (e: Exception) {
                message(e.message ?: "Camera unavailable")
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (photo.isBlank()) "Next: Capture program location photo" else "Retake venue photo")
        }
        Button(onClick = {
            runOperation {
                // The returned id is kept, so later saves update the same record.
                draftId = db.save(owner, programme, RecordKind.LOCATION, payload(), draftId)
                message("Program location saved")
                onSaved()
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Save Program Location") }
    }
}

// Helpers, types and small composables the screens above use.

private const val ClassListSnapshot = "gateway-classes"

/**
 * The gateway's class list, loaded on the IO dispatcher by BatchScreen.
 */
private fun loadRows(gateway: ProgramGateway) = gateway.classes()

/**
 * The whole list is stored as one JSON array under a single snapshot name per owner.
 */
private fun saveRows(db: FieldDatabase, owner: String, rows: List<ClassSummary>) =
    db.snapshot(owner, ClassListSnapshot, JSONArray(rows.map { it.json() }).toString())

/**
 * Returns null when no list was ever downloaded. BatchScreen then shows the error text.
 */
private fun loadCached(db: FieldDatabase, owner: String) = db.snapshot(owner, ClassListSnapshot)

@Composable
private fun Eyebrow(text: String) = Text(text, style = MaterialTheme.typography.labelMedium)

@Composable
private fun DashboardCounter(number: Int, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("$number", fontWeight = FontWeight.Bold)
        Text(text)
    }
}

/**
 * In sample mode each line gets a " · sample" suffix.
 */
@Composable
private fun ClassSummaryCard(c: ClassSummary, programme: Programme, live: Boolean, onClick: () -> Unit) {
    Card(onClick, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(c.title, fontWeight = FontWeight.Bold)
            // Example: "Training · Class 2 · Scheduled".
            Text("${programme.title} · Class ${c.day} · ${c.status}${if (live) "" else " · sample"}")
            Text(c.venue, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Card wrapper with 8 dp spacing, used for most grouped blocks.
 */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun SectionCard(title: String, body: @Composable ColumnScope.() -> Unit) = Panel {
    Text(title, fontWeight = FontWeight.SemiBold)
    body()
}

@Composable
private fun MetaText(text: String) = Text(text, style = MaterialTheme.typography.bodySmall)

/**
 * The lambda form of progress lets the indicator read the value when it draws.
 */
@Composable
private fun ProgressBar(progress: Float) = LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())

/**
 * A blank venue shows as "Not set".
 */
private fun classProgramLocationLabel(c: ClassSummary) = c.venue.ifBlank { "Not set" }

/**
 * A blank end time shows as "Not set".
 */
private fun classServiceEnd(c: ClassSummary) = c.endTime.ifBlank { "Not set" }

/**
 * The closure signature: a view that keeps the strokes drawn on it until clear().
 */
class SignaturePad(context: Context) : View(context) {
    /**
     * A single Path holds every stroke until clear() resets it.
     */
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f }

    /**
     * ACTION_DOWN starts a new stroke. Every other action, including move, up and cancel, extends
     * the line to the touch point.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) path.moveTo(event.x, event.y) else path.lineTo(event.x, event.y)
        invalidate()
        // Returning true keeps the following move and up events coming to this view.
        return true
    }

    /**
     * Draws the whole path each frame with a 4 px anti-aliased stroke.
     */
    override fun onDraw(canvas: Canvas) = canvas.drawPath(path, paint)

    /**
     * Resets the path and redraws, leaving the pad blank.
     */
    fun clear() {
        path.reset()
        invalidate()
    }
}

// Runs block in scope while busy is set; a failure is reported through message.
private fun runOperation(scope: CoroutineScope, message: (String) -> Unit, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    // Launched on the given scope. busy is set before the block and reset in finally, even on
    // failure.
    scope.launch {
        busy.value = true
        try {
            block()
        } catch (e: Exception) {
            message(e.message ?: "Unable to complete the operation.")
        } finally {
            busy.value = false
        }
    }
}

/**
 * A null GPS result throws, and runOperation turns that into the "No GPS location yet" message.
 */
private fun fixOperation(activity: Activity, message: (String) -> Unit, fix: MutableState<CaptureFix?>): suspend () -> Unit = {
    fix.value = captureGps(activity) ?: error("No GPS location yet. Try again in the open.")
    message("Location captured.")
}

// Attendance goes through the same gateway action as the start, end and complete of the dialog.
private fun attendanceOperation(
    activity: Activity,
    message: (String) -> Unit,
    programId: String,
    batchId: String,
    current: MutableState<ClassSummary>,
    remarks: MutableState<String>,
    verified: MutableState<Boolean>,
    signature: SignaturePad,
    gateway: ProgramGateway,
    onChanged: (ClassSummary) -> Unit,
    initial: ClassSummary
): suspend () -> Unit = {
    gateway.submitClassAction(activity, "attendance", current.value, null, null, signature, remarks.value.trim())
    message("Attendance saved for batch $batchId.")
}

// Submits the confirmed action, then reloads the class as "Check class status" does.
private fun confirmOperation(
    activity: Activity,
    action: String,
    signature: SignaturePad,
    message: (String) -> Unit,
    fix: MutableState<CaptureFix?>,
    verified: MutableState<Boolean>,
    gateway: ProgramGateway,
    current: MutableState<ClassSummary>,
    selfie: MutableState<Selfie?>,
    remarks: MutableState<String>,
    onChanged: (ClassSummary) -> Unit,
    initial: ClassSummary
): suspend () -> Unit = {
    gateway.submitClassAction(activity, action, current.value, fix.value, selfie.value, signature, remarks.value.trim())
    val refreshed = gateway.refreshClass(initial)
    current.value = refreshed
    onChanged(refreshed)
    message("$action saved.")
}

/**
 * Base overload that passes the content straight to FieldButton.
 */
@Composable
private fun PrimaryButton(modifier: Modifier, enabled: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    FieldButton(onClick, modifier, enabled, content = content)

/**
 * Text-label overload, enabled by default.
 */
@Composable
private fun PrimaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    PrimaryButton(modifier, enabled, onClick) { Text(label) }

// busy disables the button.
@Composable
private fun PrimaryButton(label: String, busy: Boolean, onClick: () -> Unit) = PrimaryButton(label, onClick, enabled = !busy)

/**
 * Outlined counterpart that passes to FieldOutlinedButton.
 */
@Composable
private fun SecondaryButton(modifier: Modifier, enabled: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    FieldOutlinedButton(onClick, modifier, enabled, content = content)

@Composable
private fun SecondaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    SecondaryButton(modifier, enabled, onClick) { Text(label) }

/**
 * Has no members. Shell only takes it as a parameter.
 */
class ParticipantSession

/**
 * The busy overlay comes first, then the page content, then a sign-out button.
 */
@Composable
private fun Shell(
    participant: ParticipantSession,
    busy: Boolean,
    onMessage: (String) -> Unit,
    onLogout: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = PageColumn {
    BusyOverlay(busy)
    content()
    TextButton(onLogout) { Text("Sign out") }
}

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.headlineSmall)

@Composable
private fun Body(text: String, color: Color = Color.Unspecified) = Text(text, color = color)

/**
 * A tick is appended to the title once the step is done.
 */
@Composable
private fun AttendanceCard(title: String, done: Boolean, onClick: () -> Unit) =
    OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(if (done) "$title ✓" else title) }

/**
 * Example: day 3 gives "Day 3".
 */
private fun campDayLabel(day: Int) = "Day $day"

/**
 * The day is returned unchanged.
 */
private fun campDayNumber(day: Int) = day

/**
 * Prefix of the action keys built in the participant class page.
 */
private const val SCHEMA = "class-operations"

/**
 * Six decimals. For example, 12.3456789 gives "12.345679".
 */
private fun Double?.toCoordinate() = "%.6f".format(this)

@Composable
private fun formColors() = TextFieldDefaults.colors()

// The launcher's result reads the fix.
private fun currentFix(activity: Activity, launcher: ActivityResultLauncher<Array<String>>) =
    launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))

// The last known GPS location: the launcher's result can't wait for a new one.
@SuppressLint("MissingPermission")
private fun Activity.requestLocationFix(): Result<CaptureFix> = runCatching {
    // Reads the last known GPS-provider location. It does not wait for a new one. A missing
    // LocationManager or no stored location becomes a failure.
    val location = getSystemService(LocationManager::class.java)?.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: error("No GPS location yet.")
    // The location time in epoch milliseconds is turned into an ISO-8601 instant string.
    CaptureFix(location.latitude, location.longitude, location.accuracy, Instant.ofEpochMilli(location.time).toString())
}

// This build has no selfie camera (CaptureSelfie only shows a notice), so this always fails.
private fun Activity.captureSelfie(): Result<Selfie> = Result.failure(IllegalStateException("Selfie capture is not available in this build."))

/**
 * Includes background location. requestMissing uses this list when native is false, which the
 * buttons do below API 31.
 */
private val LOCATION_PERMISSIONS = listOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
)

/**
 * True when venue, address or place is not blank. Village is not considered.
 */
private fun namedLocation(venue: String, address: String, place: String) = listOf(venue, address, place).any { it.isNotBlank() }

/**
 * Returns the modifier unchanged.
 */
private fun Modifier.debugLayout(name: String) = this

/**
 * Rounds half up. For example, 7.46 with 0 decimals gives "7", and with 2 gives "7.46".
 */
private fun Number.round(decimals: Int) = "%.${decimals}f".format(toDouble())

private object NexusTuning {
    // Page size for the screen that keeps locations as a JSON array.
    const val PAGE_SIZE = 10
}

@Composable
private fun NexusGlassCard(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) =
    Card(modifier) { Column(Modifier.padding(12.dp), content = content) }

/**
 * Error-coloured text for destructive buttons.
 */
@Composable
private fun danger() = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)

@Composable
private fun PermissionBlocker(text: String, permissions: List<String>, onRequest: () -> Unit, onOpenSettings: () -> Unit) {
    Notice(text)
    // The Allow and Settings buttons appear only while some permission is still waiting to be
    // requested.
    if (permissions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onRequest) { Text("Allow location") }
        TextButton(onOpenSettings) { Text("App settings") }
    }
}

private class DraftStore(private val context: Context) {
    /**
     * Opens its own database with context, writes an empty object under the given name, and closes
     * it through use.
     */
    fun clear(owner: String, name: String) = FieldDatabase(context).use { it.snapshot(owner, name, "{}") }
}

// The Kathmandu LocationScreen's saved locations: one JSON array snapshot per owner.
private fun FieldDatabase.locations(owner: String): List<JSONObject> = JSONArray(snapshot(owner, "locations")?.first ?: "[]").objectValues()

/**
 * Replaces the whole array in one snapshot write.
 */
private fun FieldDatabase.saveLocations(owner: String, rows: List<JSONObject>) = snapshot(owner, "locations", JSONArray(rows).toString())

/**
 * Changes the given row and returns it, so it can be chained inside map.
 */
private fun JSONObject.putVenue(venue: String, address: String, place: String, village: String, photo: String) =
    put("venueName", venue).put("address", address).put("place", place).put("village", village).put("locationPhoto", photo)

private fun FieldDatabase.captureLocation(
    owner: String,
    fix: CaptureFix,
    districtCode: Int,
    districtName: String,
    localityEstimate: String,
    uncertain: Boolean,
    areaMeters: Int,
    recordId: String,
    venueName: String,
    address: String,
    place: String,
    village: String,
    photo: String,
): String {
    // One row holds the id, district, estimate, flag, area, fix and venue fields.
    val row = JSONObject().put("id", recordId).put("districtId", districtCode).put("districtName", districtName)
        .put("localityEstimate", localityEstimate).put("uncertain", uncertain).put("areaMeters", areaMeters)
        .put("latitude", fix.latitude).put("longitude", fix.longitude).put("accuracyMeters", fix.accuracy).put("capturedAt", fix.capturedAt)
        .putVenue(venueName, address, place, village, photo)
    // Removes any row with the same id and appends the new one, so an updated row moves to the
    // end. For example, saving b into [a, b, c] gives [a, c, b].
    saveLocations(owner, locations(owner).filter { it.optString("id") != recordId } + row)
    return recordId
}

/**
 * Changes only the row whose id matches. All other rows are written back as they were.
 */
private fun FieldDatabase.updateMission(owner: String, id: String, venue: String, address: String, place: String, village: String, photo: String) =
    saveLocations(owner, locations(owner).map { if (it.optString("id") == id) it.putVenue(venue, address, place, village, photo) else it })

/**
 * Removing an id that is not present rewrites the list unchanged.
 */
private fun FieldDatabase.deleteLocation(owner: String, id: String) = saveLocations(owner, locations(owner).filter { it.optString("id") != id })

/**
 * A missing snapshot gives an empty object.
 */
private fun FieldDatabase.referenceData(owner: String, name: String) = JSONObject(snapshot(owner, name)?.first ?: "{}")

/**
 * Downloaded master data: plain district names and raw location rows.
 */
class LocationMaster(val districts: List<String>, val locations: List<JSONObject>)

/**
 * Stored as one object holding both arrays.
 */
private fun FieldDatabase.saveLocationMaster(owner: String, master: LocationMaster) =
    snapshot(owner, "location-master", JSONObject().put("districts", JSONArray(master.districts)).put("locations", JSONArray(master.locations)).toString())

/**
 * Fixed name venue.jpg under cache/camera, created again on every call.
 */
private fun cameraPhotoFile(activity: Activity) = File(File(activity.cacheDir, "camera").also(File::mkdirs), "venue.jpg")

// The photo as a JPEG data URI, its longer side scaled down to maxSide at most.
private fun compressCapturedPhoto(file: File, maxSide: Int): String {
    // A file that cannot be decoded becomes an error instead of a null bitmap.
    val photo = BitmapFactory.decodeFile(file.path) ?: error("The photo could not be read.")
    // The scale is capped at 1, so small photos are never enlarged. For example, 4000×3000 with a
    // limit of 1024 gives a scale of 0.256 and a result of 1024×768.
    val scale = minOf(1f, maxSide.toFloat() / maxOf(photo.width, photo.height))
    // Each side is at least one pixel, so very narrow images still give a valid bitmap.
    val scaled = Bitmap.createScaledBitmap(photo, (photo.width * scale).toInt().coerceAtLeast(1), (photo.height * scale).toInt().coerceAtLeast(1), true)
    // JPEG at quality 85.
    val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    // NO_WRAP keeps the Base64 text on one line, so substringAfter(',') in the preview decodes it
    // whole.
    return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}

/**
 * fix is the formatted coordinate text, not a CaptureFix.
 */
private class VenueAddress(val fix: String, val place: String, val village: String, val address: String)

// The address fields stay blank where the geocoder finds nothing, as offline.
private suspend fun detectVenueAddress(activity: Activity): VenueAddress {
    /**
     * No GPS fix ends the operation with an error message.
     */
    val fix = captureGps(activity) ?: error("No GPS location yet. Try again in the open.")
    @Suppress("DEPRECATION")
    val found = withContext(Dispatchers.IO) { runCatching { Geocoder(activity).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull() }.getOrNull() }
    /**
     * Locality goes to place, subLocality to village and the first address line to address.
     */
    return VenueAddress(
        "%.5f, %.5f · ±%d m".format(fix.latitude, fix.longitude, fix.accuracy.toInt()),
        found?.locality.orEmpty(),
        found?.subLocality.orEmpty(),
        found?.getAddressLine(0).orEmpty(),
    )
}

// The saved draft is queued for sync as it stands.
private suspend fun resubmitLocation(activity: Activity, owner: String, draft: FieldRecord) = withContext(Dispatchers.IO) {
    // Opens its own database and saves the draft's payload for sync under the draft's own id,
    // programme and kind. The database is closed by use.
    FieldDatabase(activity).use { it.saveForSync(owner, draft.programme, draft.kind, JSONObject(draft.payload), draft.id) }
}

/**
 * One draft per owner and programme, named after programme.name.
 */
private fun FieldDatabase.replaceLocationDraft(owner: String, programme: Programme, draft: JSONObject) =
    snapshot(owner, "location-draft-${programme.name}", draft.toString())

/**
 * Returns null when that programme has no stored draft.
 */
private fun FieldDatabase.locationDraft(owner: String, programme: Programme) =
    snapshot(owner, "location-draft-${programme.name}")?.let { JSONObject(it.first) }

/**
 * A payload that fails to parse gives null, and the screen then starts empty.
 */
private object TrainingDraftCodec {
    // The record's payload is the draft itself.
    fun location(mediaDir: File, payload: String): JSONObject? = runCatching { JSONObject(payload) }.getOrNull()
}

@Composable
private fun RemoteHeader(programme: Programme, title: String, subtitle: String, onBack: () -> Unit) {
    // Back is a text button above the section title.
    TextButton(onBack) { Text("Back") }
    SectionTitle(title, "${programme.title} · $subtitle")
}

@Composable
private fun InfoCard(title: String, body: String) = InfoCard(AnnotatedString(title), body)

@Composable
private fun InfoCard(title: AnnotatedString, body: String) = Panel {
    Text(title, fontWeight = FontWeight.Bold)
    MetaText(body)
}

/**
 * Example: "Step 2 of 9".
 */
private fun questionProgressText(step: Int, total: Int) = "Step $step of $total"

@Composable
private fun DropdownField(
    label: String,
    selected: String,
    value: String,
    placeholder: String,
    hasValue: Boolean,
    progressIndex: Int?,
    progressTotal: Int?,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
    items: @Composable ColumnScope.() -> Unit,
) {
    // The progress note is added only when both numbers are given.
    Text(if (progressIndex != null && progressTotal != null) "$label · ${questionProgressText(progressIndex, progressTotal)}" else label, fontWeight = FontWeight.Bold)
    Box {
        // Shows the selection when hasValue is set, otherwise the placeholder.
        OutlinedButton(onToggle, Modifier.fillMaxWidth()) { Text(if (hasValue) selected else placeholder) }
        DropdownMenu(expanded, onDismiss, content = items)
    }
}

private fun equalityDistrictLabel(district: Pair<Int, String>?) = district?.second.orEmpty()

private fun equalityDistrictLabel(row: JSONObject) = row.optString("districtName")

/**
 * The district id as text, or an empty string when there is no district.
 */
private fun equalityDistrictCode(district: Pair<Int, String>?) = district?.first?.toString().orEmpty()

private object EqualityRecord {
    const val MEDIA_NONE = ""
    // An accepted photo upload is recorded with the same text as the SYNCED delivery state.
    val MEDIA_ACCEPTED = DeliveryState.SYNCED.name
}

@Composable
private fun LocalRecordRow(
    title: String,
    subtitle: String,
    status: String,
    hasPhoto: Boolean,
    readOnly: Boolean,
    pending: Boolean,
    onEdit: () -> Unit,
    onDelete: (() -> Unit)?,
    onOpen: () -> Unit,
) {
    Card(onOpen, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            // Only non-blank parts are joined. For example, "North · DRAFT · photo · pending".
            MetaText(listOf(subtitle, status, if (hasPhoto) "photo" else "", if (pending) "pending" else "").filter { it.isNotBlank() }.joinToString(" · "))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // readOnly hides Edit. Delete appears only when a handler is given.
                if (!readOnly) TextButton(onEdit) { Text("Edit") }
                if (onDelete != null) TextButton(onDelete) { Text("Delete") }
            }
        }
    }
}

@Composable
private fun TerritoryPageFooter(total: Int, page: Int, onPage: (Int) -> Unit) {
    // Ceiling division. For example, 11 rows with 5 per page make 3 pages.
    val pages = (total + LocationPageSize - 1) / LocationPageSize
    if (pages > 1) Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        TextButton({ onPage(page - 1) }, enabled = page > 0) { Text("Previous") }
        Text("Page ${page + 1} of $pages")
        TextButton({ onPage(page + 1) }, enabled = page + 1 < pages) { Text("Next") }
    }
}

@Composable
private fun ReferenceNumberPreview(label: String, location: String, district: String) =
    MetaText("$label: ${listOf(district, location.trim()).filter { it.isNotBlank() }.joinToString("-").ifBlank { "given when saved" }}")

@Composable
private fun FormField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    progressIndex: Int?,
    progressTotal: Int?,
    singleLine: Boolean = true,
    minLines: Int = 1,
) = OutlinedTextField(
    value,
    onChange,
    modifier,
    label = { Text(label) },
    supportingText = if (progressIndex != null && progressTotal != null) ({ Text(questionProgressText(progressIndex, progressTotal)) }) else null,
    singleLine = singleLine,
    minLines = minLines,
)

@Composable
private fun LabeledField(value: String, label: String, onChange: (String) -> Unit) = FormField(value, onChange, label, Modifier.fillMaxWidth(), null, null)

@Composable
private fun FormSwitch(checked: Boolean, onChange: (Boolean) -> Unit, title: String, subtitle: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            MetaText(subtitle)
        }
        Switch(checked, onChange)
    }
}

@Composable
private fun SuccessOutlinedButton(modifier: Modifier, enabled: Boolean, busy: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    FieldOutlinedButton(onClick, modifier, enabled && !busy, content = content)

/**
 * Both the camera and fine location must be granted.
 */
private fun Activity.canCapture() = hasAppPermission(Manifest.permission.CAMERA) && hasAppPermission(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Uses the same FileProvider authority as the other camera launches.
 */
private fun File.uri(context: Context): Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", this)

private object EqualityApiContract {
    // Accuracy limit in metres for submission.
    const val MAX_ACCURACY_METERS = 50
}

/**
 * Strictly greater, so exactly 50 m passes.
 */
private fun equalityLocationNeedsReview(accuracy: Float) = accuracy > EqualityApiContract.MAX_ACCURACY_METERS

// This build holds no district boundary envelopes, so no fix is suspect.
private fun equalityDistrictBoundarySuspect(fix: CaptureFix, districtId: Int) = false

/**
 * Ready needs a fix, accuracy within the limit and no district flag.
 */
private fun equalityLocationSubmissionReady(fix: CaptureFix?, districtId: Int) =
    fix != null && !equalityLocationNeedsReview(fix.accuracy) && !equalityDistrictBoundarySuspect(fix, districtId)

/**
 * The first three letters of the district in upper case, the first ten characters of capturedAt
 * with dashes removed, and a number padded to four digits. Larger numbers keep all their digits:
 * 12345 stays "12345".
 */
private fun equalityReferenceNumber(districtName: String, capturedAt: String, number: Int) =
    "%s-%s-%04d".format(districtName.take(3).uppercase(), capturedAt.take(10).replace("-", ""), number)

// The owner's next reference numbers: the first counted per programme, the second over all.
private fun FieldDatabase.nextNumbers(owner: String, code: String): Pair<Int, Int> {
    // A missing counter snapshot starts from an empty object, so the first call returns 1 and 1.
    val counts = snapshot(owner, "reference-numbers")?.let { JSONObject(it.first) } ?: JSONObject()
    // Both counters rise by one. For example, code count 2 and all count 5 become 3 and 6.
    counts.put(code, counts.optInt(code) + 1).put("all", counts.optInt("all") + 1)
    snapshot(owner, "reference-numbers", counts.toString())
    // Returns the new values, which are the numbers for this save.
    return counts.getInt(code) to counts.getInt("all")
}

// Deletes the local record, then stores the server's location list where locationScreenRefresh finds it offline.
private suspend fun Activity.deleteLocalLocationThenRefresh(db: FieldDatabase, owner: String, recordId: String, programme: Programme, gateway: ProgramGateway) =
    withContext(Dispatchers.IO) {
        // Example: "local-abc" becomes "abc", the id used in the tables.
        val id = recordId.removePrefix("local-")
        // Outbox rows go first, then the record itself. Both deletions are limited to this owner,
        // and the record deletion also to the programme.
        db.writableDatabase.delete("outbox", "record_id=? AND owner=?", arrayOf(id, owner))
        db.writableDatabase.delete("records", "id=? AND owner=? AND programme=?", arrayOf(id, owner, programme.name))
        // A catalog failure here throws after the rows are already deleted, and the caller reloads
        // the list.
        db.snapshot(owner, LocationListSnapshotV2, gateway.locationCatalog().toString())
    }
