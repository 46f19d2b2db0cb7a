package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

// Card body for one training class row: its header, details, hint and action buttons.
@Composable
private fun ClassRowContent(row: JSONObject, classDetails: SnapshotStateMap<Int, JSONObject>, scope: CoroutineScope, activity: Activity, api: FieldApiClient, db: FieldDatabase, owner: String, current: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, running: Boolean, busy: MutableState<Boolean>, downloaded: MutableLongState, page: MutableState<Int>, message: MutableState<String?>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // A missing day shows as "Class 0".
        Text("Class ${row.optInt("day")}", color = smBlue, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text(row.optString("status"), color = if (running) Color(0xFFAD791B) else smGreen, fontWeight = FontWeight.Bold)
    }
    Text(row.optString("date"))
    Text("👥 Participants: ${row.optInt("participants")}    ✓ Registered: ${row.optInt("registrations")}", fontSize = 12.sp)
    // Any status other than "Scheduled", including an empty one, reads as started.
    Text(if (row.optString("status") == "Scheduled") "○ Class not started" else "✓ Class started", color = smGreen)
    // Completed is checked before venueClosed, so a completed class never shows the venue-closed
    // line.
    Text(when { row.optString("status") == "Completed" -> "✓ Class ended"; row.optBoolean("venueClosed") -> "✓ Venue closed · entries pending"; else -> "○ Class not ended" })
    // optString gives an empty string for a missing hint, so the card appears only for a non-blank
    // hint.
    val hint = row.optString("hint"); if (hint.isNotBlank()) SmCard(color = Color(0xFFF0F8EC)) { HintContent(row) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Both buttons are disabled while busy is true.
        OutlinedButton({ onClassClick(row, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message) }, Modifier.weight(1f), enabled = !busy.value, shape = RoundedCornerShape(8.dp)) { Icon(Icons.Default.ArrowForward, null); Spacer(Modifier.width(6.dp)); Text("Class details") }
        OutlinedButton({ onRecordClick(row, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message) }, Modifier.weight(1f), enabled = !busy.value, shape = RoundedCornerShape(8.dp)) { Icon(Icons.Default.PlayArrow, null); Spacer(Modifier.width(6.dp)); Text("Record") }
    }
    // Shown only when the cached details for this classId have configuration.allowLive set, so it
    // stays hidden until those details are loaded. It is enabled only when class.canCapture is
    // true.
    if (classDetails[row.optInt("classId")]?.optJSONObject("configuration")?.optBoolean("allowLive") == true) Button({ onCaptureClick(row, activity, classDetails, api, db, owner, current, detail, downloaded, page, scope, busy, message) }, Modifier.fillMaxWidth(), enabled = !busy.value && classDetails[row.optInt("classId")]?.optJSONObject("class")?.optBoolean("canCapture") == true, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(smYellow, Color.Black)) { Text("📷 Live capture") }
    // Enabled when any one of canStart, canEnd or canComplete is true, and missing flags count as
    // false. The colour is green only for canStart and red otherwise.
    Button({ onStartEndClick(row, current, page) }, Modifier.fillMaxWidth(), enabled = !busy.value && (row.optBoolean("canStart") || row.optBoolean("canEnd") || row.optBoolean("canComplete")), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(if (row.optBoolean("canStart")) smGreen else smRed)) { StartEndLabel(row) }
}
