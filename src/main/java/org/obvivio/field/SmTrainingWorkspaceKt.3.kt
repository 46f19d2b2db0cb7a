package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

// Helpers that build the hint, start, continue and counts rows of the training workspace
// and the actions they trigger.
@Composable
internal fun ColumnScope.smHintText(row: JSONObject) {
  Text(row.optString("hint"), fontSize = 13.sp)
}

/** Loads the class row, then switches to the target page. */
private suspend fun smOpenClass(api: FieldApiClient, db: FieldDatabase, owner: String,
  classDetails: SnapshotStateMap<Int, JSONObject>, current: MutableState<JSONObject>,
  activity: Activity, detail: MutableState<JSONObject>, downloaded: MutableLongState,
  page: MutableState<String>, target: String,
  row: JSONObject) {
  // The load must finish before the page switch so the target page opens on the loaded row. If the
  // load throws, the page stays unchanged.
  smTrainingWorkspaceLoad(activity, classDetails, api, db, owner, current, detail, downloaded, row)
  smTrainingWorkspaceLambda19(page, target)
}

/**
 * The three openers differ only in the target page, and each runs inside smTrainingWorkspaceWork
 * with busy and message.
 */
private fun smOpenParticipants(scope: CoroutineScope, api: FieldApiClient, db: FieldDatabase,
  owner: String, classDetails: SnapshotStateMap<Int, JSONObject>, current: MutableState<JSONObject>,
  activity: Activity, detail: MutableState<JSONObject>, downloaded: MutableLongState,
  page: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>,
  row: JSONObject) = smTrainingWorkspaceWork(scope, busy, message) {
  smOpenClass(api, db, owner, classDetails, current, activity, detail, downloaded, page,
    "participants", row)
}

private fun smOpenMedia(scope: CoroutineScope, api: FieldApiClient, db: FieldDatabase,
  owner: String, classDetails: SnapshotStateMap<Int, JSONObject>, current: MutableState<JSONObject>,
  activity: Activity, detail: MutableState<JSONObject>, downloaded: MutableLongState,
  page: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>,
  row: JSONObject) = smTrainingWorkspaceWork(scope, busy, message) {
  smOpenClass(api, db, owner, classDetails, current, activity, detail, downloaded, page,
    "media", row)
}

private fun smOpenStream(scope: CoroutineScope, api: FieldApiClient, db: FieldDatabase,
  owner: String, classDetails: SnapshotStateMap<Int, JSONObject>, current: MutableState<JSONObject>,
  activity: Activity, detail: MutableState<JSONObject>, downloaded: MutableLongState,
  page: MutableState<String>, busy: MutableState<Boolean>, message: MutableState<String>,
  row: JSONObject) = smTrainingWorkspaceWork(scope, busy, message) {
  smOpenClass(api, db, owner, classDetails, current, activity, detail, downloaded, page,
    "stream", row)
}

private fun smSetControl(current: MutableState<JSONObject>, page: MutableState<String>,
  row: JSONObject) {
  // current is set before the switch so the control page opens on this row.
  smTrainingWorkspaceLambda9(current, row)
  smTrainingWorkspaceLambda19(page, "control")
}

@Composable
private fun RowScope.smStartLabel(row: JSONObject) {
  // canStart is checked first, so it wins over twoStageClosure. A missing key reads as false, so a
  // row with neither flag shows "End Class".
  Text(if (row.optBoolean("canStart")) "Start Class" else if (row.optBoolean("twoStageClosure")) "Close Class at Venue" else "End Class")
}

private fun smStartWork(scope: CoroutineScope, api: FieldApiClient, db: FieldDatabase,
  current: MutableState<JSONObject>, activity: Activity, detail: MutableState<JSONObject>,
  busy: MutableState<Boolean>, message: MutableState<String>, downloaded: MutableLongState,
  owner: String, classDetails: SnapshotStateMap<Int, JSONObject>,
  row: JSONObject) {
  // smStartBlock is evaluated right here, and its result is what smTrainingWorkspaceWork receives.
  smTrainingWorkspaceWork(scope, busy, message,
  smStartBlock(row, activity, classDetails, api, db, owner, current, detail, downloaded))
}

private fun smPageFor(config: JSONObject, page: MutableState<String>) {
  // Reads the same allowLive flag as smContinueLabel so the button text matches where it goes. A
  // missing flag means "media".
  smTrainingWorkspaceLambda19(page, if (config.optBoolean("allowLive")) "stream" else "media")
}

@Composable
private fun RowScope.smContinueLabel(config: JSONObject) {
  Text(if (config.optBoolean("allowLive")) "Continue → Live Stream" else "Continue → Class Media")
}

private fun smMediaPage(page: MutableState<String>) {
  smTrainingWorkspaceLambda19(page, "media")
}

private fun smControlPage(page: MutableState<String>) {
  smTrainingWorkspaceLambda19(page, "control")
}

@Composable
private fun RowScope.smEndLabel(row: JSONObject) {
  Text(if (row.optBoolean("twoStageClosure")) "Continue → Close Class at Venue" else "Continue → End Class")
}

@Composable
private fun SmCounts(b: JSONObject) {
  Text("✓ ${b.optInt("completed")} completed     ◉ ${b.optInt("running")} running", color = SmGreen, fontWeight = FontWeight.Bold)
  // Scheduled is total minus completed minus running, floored at zero. For example total 10,
  // completed 4, running 3 shows 3; if the counts add up past total it shows 0, not a negative
  // number.
  Text("◷ ${(b.optInt("total") - b.optInt("completed") - b.optInt("running")).coerceAtLeast(0)} scheduled", color = Teal)
  // Keyed on the JSONObject instance, so the progress lambda is rebuilt only when a different
  // object is passed in, not when its contents change.
  val progress = remember(b) { { smCountsLambda121Lambda120(b) } }
  LinearProgressIndicator(progress, Modifier.fillMaxWidth(), color = SmGreen, trackColor = SmYellow)
}
