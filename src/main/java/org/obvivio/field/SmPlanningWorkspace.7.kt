/*
 * Draws one saved proposal as a card body and lets editable rows open the edit flow. Each field
 * comes from the row's JSON through opt accessors, so absent keys show as defaults instead of
 * throwing. All form and sync state arrives as mutable holders owned by the caller, and the edit
 * action hands those same holders to startProposalEdit. Because of this, whatever that call sets
 * is seen by the caller's form.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

/** Content of one saved proposal's card: status, title, programme, dates, head count and an edit action. */
@Composable
private fun ColumnScope.PlanningRow(
    row: JSONObject,
    scope: CoroutineScope,
    proposals: List<JSONObject>,
    sessionLive: Boolean,
    credentialsAcquired: Boolean,
    activity: Activity,
    user: String,
    settingsMap: MutableState<Map<String, JSONObject>?>,
    relay: FieldApiClient,
    db: FieldDatabase,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom0: MutableState<String>,
    participants0: MutableState<String>,
    baseRevision0: MutableState<Int?>,
    editingId0: MutableState<Int?>,
    showForm0: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    lastSync: MutableLongState,
    offlineNotice: MutableState<String?>,
) {
    // The status badge is placed first, above the title, and a missing status reaches
    // ProposalBadge as an empty string.
    val status = row.optString("status"); ProposalBadge(status)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.Assignment, null, tint = SmBlue)
        // A row without a title still gets its icon row, with empty text.
        Text(row.optString("title"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    Text(row.optString("programme"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.DateRange, null, tint = SmBlue)
        // The two dates are joined by a dash as they stand, so a row lacking both shows only " —
        // ".
        Text(
            row.optString("dateFrom") + " — " + row.optString("dateTo"),
            fontSize = 14.sp,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.Groups, null, tint = SmBlue)
        // optInt yields 0 when the key is absent or not numeric, which renders as "0 expected
        // participants".
        Text(
            "${row.optInt("expectedParticipants")} expected participants",
            fontSize = 15.sp,
        )
    }
    // Only rows flagged `canEdit` offer the edit action; it is disabled while busy.
    if (row.optBoolean("canEdit")) {
        // The click lambda is cached so recompositions reuse one instance, and it is rebuilt only
        // when a listed key changes. lastSync, offlineNotice and busy are captured but are not
        // keys.
        val onEdit = remember(
            scope, proposals, row, sessionLive, credentialsAcquired, activity, user, settingsMap,
            relay, db, proposalId, programId, locationId, dateFrom0, participants0, baseRevision0,
            editingId0, showForm0,
        ) {
            {
                // Passes the whole proposals list along with this row, together with session and
                // credential flags.
                startProposalEdit(
                    proposals, row, sessionLive, credentialsAcquired, activity, user, relay, settingsMap,
                    db, lastSync, offlineNotice, proposalId, programId, locationId, dateFrom0,
                    participants0, baseRevision0, editingId0, showForm0, scope, busy,
                )
            }
        }
        // Reading busy.value here recomposes the button whenever busy flips, so a second edit
        // cannot start while one is running.
        TextButton(
            onClick = onEdit,
            enabled = !busy.value,
            shape = RoundedCornerShape(8.dp),
        ) { Text("Edit") }
    }
}
