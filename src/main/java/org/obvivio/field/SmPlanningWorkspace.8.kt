/*
 * Loads one proposal row's fields into shared form state for editing, and draws reusable planning
 * widgets: a bordered card and a dropdown picker over JSON rows. onPlanningSubmit does its copying
 * inside SmPlanningWorkspaceWork, which is given the scope, busy and notice state. Each picker
 * keeps its own expanded flag: the button opens the menu and the menu dismisses it.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

// Runs the proposal action for one row inside the shared busy/notice wrapper.
private fun onPlanningSubmit(
    proposals: List<JSONObject>,
    row: JSONObject,
    live: Boolean,
    ledger: Boolean,
    activity: Activity,
    owner: String,
    api: FieldApiClient,
    catalog: MutableState<Any?>,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
    proposalId: MutableIntState,
    programId: MutableIntState,
    locationId: MutableIntState,
    dateFrom: MutableState<String>,
    participants: MutableState<String>,
    baseRevision: MutableState<String>,
    editing: MutableState<Boolean>,
    form: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
// All assignments below run inside the block handed to SmPlanningWorkspaceWork.
SmPlanningWorkspaceWork(scope, busy, notice) {
// optInt falls back to 0 when a key is absent, so a row without "id" sets proposalId to 0 rather
// than throwing.
proposalId.intValue = row.optInt("id")
programId.intValue = row.optInt("program_id")
locationId.intValue = row.optInt("location_id")
dateFrom.value = row.optString("date_from")
participants.value = row.optString("participants")
// The row's "revision" becomes the base revision that the edit starts from.
baseRevision.value = row.optString("revision")
// The edit and form flags are set only after every field has been filled.
editing.value = true
form.value = true
}
}

/**
 * Surface with 16dp rounded corners, a 1dp light border and 16dp inner padding, stacking children
 * 8dp apart; white unless colour is given.
 */
@Composable private fun PlanningCard(
    colour: Color = Color.White,
    content: @Composable ColumnScope.() -> Unit
) {
Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = colour,
    border = BorderStroke(1.dp, Color(0xFFE4EAF1)),
) { Column(
Modifier.padding(16.dp),
verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content
) }
}

@Composable private fun PlanningChoice(
    title: String,
    rows: List<JSONObject>,
    selected: Int,
    choose: (Int) -> Unit,
) {
// Remembered per PlanningChoice, so each picker opens and closes on its own; starts closed.
val expanded = remember { mutableStateOf(false) }
Box {
FieldOutlinedButton({ openPlanningMenu(expanded) },
Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { choiceRowsContent(rows, title, selected, this) }
// choose and expanded are passed on, so a picked item can report its index and close the menu.
DropdownMenu(expanded.value, { dismissPlanningMenu(expanded) }) { planningMenuItems(rows, choose, expanded, this) }
}
}
