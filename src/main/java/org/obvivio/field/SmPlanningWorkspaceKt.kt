/*
 * Event handlers for a planning form: refreshing the catalog, editing programme, location, start
 * date and participant count, and saving the record as a draft or for submission. Every field
 * lives in a Compose state holder passed in by the caller and is read or written through small
 * accessor helpers. Refresh and save both run through runWork together with the busy flag and
 * notice state. A save checks the fields, writes the record on the IO dispatcher, then closes the
 * form and clears the editing state.
 */
package org.obvivio.field

import android.app.Activity
import android.app.DatePickerDialog
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

/**
 * The refresh work is built by catalogRefreshBlock and run by runWork, the same path that saves
 * use.
 */
fun onRefreshClick(live: Boolean, ledger: Boolean, activity: Activity, owner: String, api: FieldApiClient, catalog: MutableState<JSONObject>, db: FieldDatabase, cachedAt: MutableLongState, notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) =
    runWork(scope, busy, notice, catalogRefreshBlock(live, ledger, activity, owner, api, catalog, db, cachedAt, notice))

private fun onProgramIdChange(programId: MutableIntState, id: Int) = writeProgramId(programId, id)
private fun onLocationIdChange(locationId: MutableIntState, id: Int) = writeLocationId(locationId, id)
private fun onTextIgnored(text: String) = Unit

/**
 * An empty or unparsable stored date opens the picker on today's date instead.
 */
private fun onDateFromPick(pageColumn: ColumnScope, activity: Activity, dateFrom: MutableState<String>) {
    val current = runCatching { LocalDate.parse(readDateFrom(dateFrom)) }.getOrDefault(LocalDate.now())
    // DatePickerDialog counts months from zero, hence monthValue - 1 going in and m + 1 coming
    // out. Picking the third month gives m = 2, which is stored as month 3 in ISO form YYYY-MM-DD.
    DatePickerDialog(activity, { _, y, m, d -> writeDateFrom(dateFrom, LocalDate.of(y, m + 1, d).toString()) }, current.year, current.monthValue - 1, current.dayOfMonth).show()
}
@Composable private fun RowScope.DateFromLabel(dateFrom: MutableState<String>) {
    // Shows the stored ISO date as dd-MM-yyyy, or "Select date" while it does not parse.
    Text("Date From *: ${runCatching { LocalDate.parse(readDateFrom(dateFrom)).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) }.getOrDefault("Select date")}")
}
/**
 * An edit is dropped whole, keeping the old value, if it has a non-digit or more than six
 * characters. An empty string passes, since all() is true on empty text, so the field can be
 * cleared. Six digits also keep the later toIntOrNull within Int range.
 */
private fun onParticipantsChange(participants: MutableState<String>, text: String) { if (text.length <= 6 && text.all(Char::isDigit)) writeParticipants(participants, text) }

private fun saveWorkspace(locationOptions: List<JSONObject>, pageColumn: ColumnScope, onSaved: () -> Unit,
    activity: Activity, catalog: MutableState<JSONObject>, programId: MutableIntState, locationId: MutableIntState,
    dateFrom: MutableState<String>, participants: MutableState<String>, db: FieldDatabase, owner: String,
    localLocations: Map<Int, FieldRecord>, editing: MutableState<FieldRecord?>, proposalId: MutableIntState,
    cachedAt: MutableLongState, baseRevision: MutableState<String>, form: MutableState<Boolean>,
    notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, submit: Boolean) {
    runWork(scope, busy, notice) {
        val programs = rows(readCatalog(catalog),"programmes"); val resolvedProgramId = readProgramId(programId); val resolvedLocationId = readLocationId(locationId)
        // A failed require throws with its message and ends the block before anything is written.
        // A location id of 0 means none is chosen. Both ids must also appear in the current
        // options, so a selection that has since left the catalog is rejected.
        require(programs.any { it.optInt("id") == resolvedProgramId } && resolvedLocationId != 0 && locationOptions.any { it.optInt("id") == resolvedLocationId }) { "Select an eligible programme and location." }
        require(runCatching { LocalDate.parse(readDateFrom(dateFrom)) }.isSuccess) { "Enter the start date as YYYY-MM-DD." }
        // An empty, zero or non-numeric count is treated as missing.
        require((readParticipants(participants).toIntOrNull() ?: 0) > 0) { "Enter the expected participant count." }
        // saveRecordBlock returns a function, which is called at once so the database write runs
        // off the main thread.
        withContext(Dispatchers.IO) { saveRecordBlock(db, owner, localLocations, submit, editing, proposalId,
            cachedAt, locationId, baseRevision, programId, dateFrom, participants)() }
        // These steps run only after the write returns without throwing. A failed save therefore
        // leaves the form open with its values kept.
        onSaved(); writeForm(form,false); writeEditing(editing,null); writeNotice(notice,""); Toast.makeText(activity,if(submit) "Saved for submission" else "Draft saved",Toast.LENGTH_SHORT).show()
    }
}

/**
 * Differs from onSaveDraftClick only in passing submit = true.
 */
private fun onSubmitClick(locationOptions: List<JSONObject>, pageColumn: ColumnScope, onSaved: () -> Unit,
    activity: Activity, catalog: MutableState<JSONObject>, programId: MutableIntState, locationId: MutableIntState,
    dateFrom: MutableState<String>, participants: MutableState<String>, db: FieldDatabase, owner: String,
    localLocations: Map<Int, FieldRecord>, editing: MutableState<FieldRecord?>, proposalId: MutableIntState,
    cachedAt: MutableLongState, baseRevision: MutableState<String>, form: MutableState<Boolean>,
    notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) =
    saveWorkspace(locationOptions, pageColumn, onSaved, activity, catalog, programId, locationId, dateFrom,
        participants, db, owner, localLocations, editing, proposalId, cachedAt, baseRevision, form, notice,
        scope, busy, true)

/**
 * Passes submit = false, so the record is kept as a draft.
 */
private fun onSaveDraftClick(locationOptions: List<JSONObject>, pageColumn: ColumnScope, onSaved: () -> Unit,
    activity: Activity, catalog: MutableState<JSONObject>, programId: MutableIntState, locationId: MutableIntState,
    dateFrom: MutableState<String>, participants: MutableState<String>, db: FieldDatabase, owner: String,
    localLocations: Map<Int, FieldRecord>, editing: MutableState<FieldRecord?>, proposalId: MutableIntState,
    cachedAt: MutableLongState, baseRevision: MutableState<String>, form: MutableState<Boolean>,
    notice: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>) =
    saveWorkspace(locationOptions, pageColumn, onSaved, activity, catalog, programId, locationId, dateFrom,
        participants, db, owner, localLocations, editing, proposalId, cachedAt, baseRevision, form, notice,
        scope, busy, false)
