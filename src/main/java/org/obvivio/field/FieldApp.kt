/*
 * The program's start below MainActivity: RequiredPermissions asks for what the field screens use,
 * and FieldApp runs the stages of a launch: the startup film, the UPBOCW sign-in (when there is no
 * session or it is paused), the PIN unlock, then Home with its Training and Reports entries, the
 * saved records that need review, and sign-out.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldApiException
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.FieldSession
import org.obvivio.field.data.FieldSessionStore
import org.obvivio.field.data.FieldSyncWorker
import org.obvivio.field.data.LocalVault
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind

/**
 * Runs a launch as a series of stages in FieldApp, each returning early: the startup film, then
 * sign-in when there is no session or it is paused, then the PIN gate, then Home or one workspace.
 * Only one stage is composed at a time. The session and the record list are rebuilt from counters
 * (signIns, syncEnds, saves) and MainActivity's resumeTick, so a stage asks for a reload by
 * raising a counter. Sign-in and sign-out go through portalFailure, which turns portal and network
 * errors into messages. The PIN is kept per owner, encrypted with LocalVault, in a private
 * preferences file. RequiredPermissions wraps the content and asks for location and camera access
 * once per launchEpoch.
 */
fun Activity.hasAppPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Asks once per launch for the location and camera permissions not yet granted. The screens handle
 * a refusal themselves, so the content is always shown.
 */
@Composable
fun RequiredPermissions(activity: MainActivity, content: @Composable () -> Unit) {
    // This flag is saved across rotation and keyed on launchEpoch, so a re-run of the effect after
    // a configuration change does not ask again, while a new launch does.
    var asked by rememberSaveable(activity.launchEpoch) { mutableStateOf(false) }
    // The result is ignored, because the screens check permissions themselves when they need them.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    LaunchedEffect(activity.launchEpoch) {
        if (asked) return@LaunchedEffect
        asked = true
        // Only permissions not yet granted are requested. When all three are granted, no dialog
        // opens.
        val missing = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
        ).filterNot(activity::hasAppPermission)
        if (missing.isNotEmpty()) launcher.launch(missing.toTypedArray())
    }
    // The content is composed at once, without waiting for the permission answer.
    content()
}

@Composable
fun FieldApp(activity: MainActivity) {
    // Keyed on launchEpoch: the film survives rotation but plays again on a launcher start.
    var filmDone by rememberSaveable(activity.launchEpoch) { mutableStateOf(false) }
    // While the film plays, nothing else in the app is composed, and no session is read.
    if (!filmDone) {
        StartupScreen(activity) { filmDone = true }
        return
    }
    val programme = Programme.UPBOCW
    val sessions = remember { FieldSessionStore(activity) }
    // These counters only serve as remember keys. Raising one re-reads the session or the records.
    var signIns by remember { mutableIntStateOf(0) }
    var syncEnds by remember { mutableIntStateOf(0) }
    // Read again on resume and after each run of the sync worker, which pauses a session whose token
    // the portal refused.
    val session = remember(activity.resumeTick, signIns, syncEnds) { sessions.current(programme) }
    // A session schedules the worker, so WorkManager is in use from here on.
    LaunchedEffect(session != null) {
        // The flow is collected only while a session exists. Each emission with no RUNNING work
        // raises syncEnds, and that includes the first emission while the worker is idle. The
        // session and the records are then read again.
        if (session != null) WorkManager.getInstance(activity).getWorkInfosForUniqueWorkFlow(FieldSyncWorker.NAME)
            .collect { infos -> if (infos.none { it.state == WorkInfo.State.RUNNING }) syncEnds++ }
    }
    // A paused session opens sign-in with its username filled in. When there is no session at all
    // the form starts empty.
    if (session == null || session.paused) {
        UpbocwSignIn(activity, programme, session) { signIns++ }
        return
    }
    // The unlocked flag is stored on MainActivity, not in composition state.
    if (!activity.unlocked) {
        UpbocwPinGate(LocalVault(activity), activity, session) { activity.unlocked = true }
        return
    }
    val db = remember { FieldDatabase(activity) }
    var saves by remember { mutableIntStateOf(0) }
    // The records load on the IO dispatcher again whenever the owner, a save, a resume or a sync
    // end changes a key. Until the first load finishes the list is empty.
    val records by produceState(emptyList<FieldRecord>(), session.owner, saves, activity.resumeTick, syncEnds) {
        value = withContext(Dispatchers.IO) { db.records(session.owner, programme) }
    }
    // The class context is saved per owner and kept across entries. It is handed only to the
    // Training entry, never to Reports or a review.
    val classContext = rememberSaveable(session.owner, stateSaver = SmNullableJsonSaver) { mutableStateOf<JSONObject?>(null) }
    // The entry and the draft reset on a new launch, so a relaunch opens Home.
    var entry by rememberSaveable(activity.launchEpoch) { mutableStateOf<String?>(null) }
    var draft by rememberSaveable(activity.launchEpoch, stateSaver = SmRecordSaver) { mutableStateOf<FieldRecord?>(null) }
    val section = entry
    if (section == null) {
        UpbocwHome(
            activity, session, records.filter { it.state == DeliveryState.NEEDS_REVIEW },
            { entry = it },
            { record -> draft = record; entry = reviewSection(record.kind) },
            { activity.unlocked = false; signIns++ },
        )
        return
    }
    // Going home clears both the entry and the draft, so the next entry starts with no record
    // under review.
    val home = { entry = null; draft = null }
    // Registered before the workspace's own, so a selected class or batch is left first.
    BackHandler(onBack = home)
    // Each entry is its own workspace composition, so Reports loads reports and Training its catalog.
    // Reports and a saved record under review start with no class or batch of Training's selected.
    key(section, draft?.id) {
        NativeTrainingWorkspace(
            activity, db, programme, session.owner, section, records, draft,
            onSaved = { saves++ }, classContext = classContext.takeIf { section != "Reports" && draft == null }, onHome = home,
        )
    }
}

// The section in which the workspace shows a saved record of this kind for review.
private fun reviewSection(kind: RecordKind) = when (kind) {
    // Participant records and their deletes and imports all open the Participants section.
    RecordKind.PARTICIPANT, RecordKind.PARTICIPANT_DELETE, RecordKind.PARTICIPANT_IMPORT -> "Participants"
    RecordKind.ATTENDANCE, RecordKind.ATTENDANCE_IMPORT -> "Attendance"
    RecordKind.TOPICS -> "Topics"
    RecordKind.FEEDBACK -> "Feedback"
    RecordKind.EVIDENCE, RecordKind.MEDIA_DELETE -> "Evidence"
    RecordKind.SET_CLASS_DATE -> "Class schedule"
    RecordKind.COMPLETE_CLASS -> "Complete training"
    RecordKind.SET_EXTERNAL_BATCH_CODE, RecordKind.COMPLETE_BATCH -> "Batch settings"
    else -> "Class actions"
}

// Runs one portal call off the main thread; a failure comes back as the message to show.
private suspend fun portalFailure(call: () -> Unit): String? = try {
    // Only FieldApiException and IOException are turned into messages. Any other exception reaches
    // the caller.
    withContext(Dispatchers.IO) { call() }
    null
} catch (e: FieldApiException) {
    e.message
} catch (e: IOException) {
    "The portal could not be reached. Check the connection and try again."
}

// The first unlock after a sign-in sets the PIN; a new sign-in clears it.
private fun pinStore(activity: Activity) = activity.getSharedPreferences("field_pin", Context.MODE_PRIVATE)

@Composable
private fun UpbocwSignIn(activity: Activity, programme: Programme, paused: FieldSession?, signedIn: () -> Unit) {
    // The username survives rotation. The password is kept only in memory, so it is not written to
    // saved state.
    var username by rememberSaveable { mutableStateOf(paused?.username.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A paused session starts with the reason shown, in the same error colour as failures.
    var message by remember { mutableStateOf(if (paused != null) "Sign in again to resume synchronization." else "") }
    val scope = rememberCoroutineScope()
    FormColumn("Sign in", "UPBOCW trainer account") {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("Username") })
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = {
            if (username.isBlank() || password.isBlank()) { message = "Enter your username and password."; return@Button }
            busy = true
            message = ""
            scope.launch {
                // Both fields must be non-blank before any portal call is made.
                val failure = portalFailure {
                    val session = FieldApiClient(activity).login(programme, username, password)
                    // After a successful login the owner's stored PIN is removed, so the next gate
                    // asks for a new one. A failed login leaves the PIN alone.
                    pinStore(activity).edit().remove(session.owner).commit()
                }
                busy = false
                // busy is cleared before the outcome, so the form becomes usable again whether the
                // call succeeds or fails.
                if (failure == null) signedIn() else message = failure
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (busy) "Signing in…" else "Sign in") }
    }
}

@Composable
private fun UpbocwPinGate(vault: LocalVault, activity: Activity, session: FieldSession, done: () -> Unit) {
    // The stored PIN is read once per owner. A null value puts the gate into setting mode.
    val stored = remember(session.owner) { pinStore(activity).getString(session.owner, null) }
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    FormColumn(if (stored == null) "Set a PIN" else "Enter your PIN", session.fullName.ifBlank { session.username }) {
        // Non-digits are dropped as they are typed, so the field only ever holds digits.
        OutlinedTextField(
            pin, { value -> pin = value.filter(Char::isDigit) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = {
            when {
                // The 4-digit minimum applies only when setting a PIN. Unlocking compares whatever
                // has been typed.
                stored == null && pin.length < 4 -> message = "Use 4 or more digits."
                stored == null -> {
                    // The PIN is encrypted under "pin/" plus the owner. check throws
                    // IllegalStateException if the write is not committed, and nothing here
                    // catches it.
                    check(pinStore(activity).edit().putString(session.owner, vault.encrypt(pin, "pin/${session.owner}")).commit())
                    done()
                }
                // The stored value is decrypted under the same "pin/" plus owner string and
                // compared with what was typed.
                vault.decrypt(stored, "pin/${session.owner}") == pin -> done()
                else -> { message = "Wrong PIN. Try again."; pin = "" }
            }
        }, Modifier.fillMaxWidth()) { Text(if (stored == null) "Set PIN" else "Unlock") }
    }
}

@Composable
private fun UpbocwHome(
    activity: Activity,
    session: FieldSession,
    review: List<FieldRecord>,
    open: (String) -> Unit,
    openDraft: (FieldRecord) -> Unit,
    signedOut: () -> Unit,
) {
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    FormColumn("Home", session.fullName.ifBlank { session.username }) {
        // The Training button opens the section named "Tasks".
        Button({ open("Tasks") }, Modifier.fillMaxWidth()) { Text("Training") }
        OutlinedButton({ open("Reports") }, Modifier.fillMaxWidth()) { Text("Reports") }
        if (review.isNotEmpty()) Text("Saved work that needs review", style = MaterialTheme.typography.titleMedium, color = navy)
        review.forEach { record ->
            OutlinedButton({ openDraft(record) }, Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth()) {
                    // Each review entry shows its kind and state, with the saved message below
                    // when there is one.
                    Text("${record.kind.title} · ${record.state.title}")
                    if (record.message.isNotBlank()) Text(record.message, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        // The portal's logout comes first: the session stays while the portal can't be reached.
        OutlinedButton({
            // The portal logout runs first, and signedOut is called only if it succeeds. On
            // failure the session stays and the message is shown.
            busy = true
            message = ""
            scope.launch {
                val failure = portalFailure { FieldApiClient(activity).logout(session.programme) }
                busy = false
                if (failure == null) signedOut() else message = failure
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (busy) "Signing out…" else "Sign out") }
    }
}

@Composable
private fun FormColumn(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // The padding is applied after verticalScroll, so it scrolls with the content instead of
    // staying fixed.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = navy)
        Text(subtitle, color = teal)
        content()
    }
}
