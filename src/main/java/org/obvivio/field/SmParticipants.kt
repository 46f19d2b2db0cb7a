/*
 * Builds a participant JSON record and a dropdown picker composable used to choose among keyed
 * options. smPerson copies selected fields from a source object into a fresh one, and SmChoice
 * shows a button that opens a menu and reports the chosen key through its select callback.
 */
package org.obvivio.field

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import org.json.JSONArray
import org.json.JSONObject
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.DeliveryState
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.IconButton
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.ImageBitmap
import org.obvivio.field.data.FieldAttachmentStore

fun smPerson(p: JSONObject): JSONObject = JSONObject().apply {
    // participantId wins over id only when present, so {"id":7} yields 7, but
    // {"participantId":0,"id":5} yields 0, because optInt returns the stored 0 rather than the
    // fallback.
    val id = p.optInt("participantId", p.optInt("id"))
    // Ids of zero or below, including absent ones, leave participantId out entirely.
    if (id > 0) put("participantId", p.optInt("participantId", p.optInt("id")))
    // A missing localId reads as an empty string, so blank or absent values add no
    // participantLocalId key.
    if(p.optString("localId").isNotBlank()) put("participantLocalId", p.optString("localId"))
    // Name is always written, as an empty string when the source has none.
    put("name", p.optString("name"))
}

@Composable
fun SmChoice(label:String, options:List<Pair<String,String>>, value:String, enabled:Boolean = true, mandatory:Boolean = false, boxed:Boolean = false, select:(String)->Unit) {
    // Menu visibility lives only in this composition and resets when the composable leaves it.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        val shape = RoundedCornerShape(if (boxed) 5.dp else 28.dp)
        // Only the boxed style gets a border; the pill style passes null.
        val border = if (boxed) BorderStroke(1.dp, Color(0xFFD8DEE6)) else null
        val colors = ButtonDefaults.buttonColors(containerColor=if(boxed) Color.White else Color(0xFFF0F2F8), contentColor=royalBlue)
        Button(onClick={open=true}, modifier=Modifier.fillMaxWidth().heightIn(min=56.dp), enabled=enabled, shape=shape, colors=colors, border=border, contentPadding=PaddingValues(horizontal=10.dp, vertical=8.dp)) {
            Icon(participantIcon(label), null, modifier=Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // Shows the selected option's caption, or the label as a placeholder when nothing matches
            Text(options.firstOrNull { it.first == value }?.second ?: label, modifier=Modifier.weight(1f), color=if(value.isBlank()) Color(0xFF788598) else MaterialTheme.colorScheme.onSurface, fontSize=17.sp, fontWeight=FontWeight.Normal)
            // The asterisk is purely visual; nothing here blocks an empty value.
            if (mandatory) Text(" *", color=Color.Red, fontSize=18.sp)
            Icon(Icons.Outlined.ArrowDropDown, null, modifier=Modifier.size(18.dp))
        }
        // Dismissing closes the menu without calling select, so the value stays unchanged.
        DropdownMenu(expanded=open, onDismissRequest={open=false}) {
            // Items appear in list order; with duplicate keys, the button shows the first match.
            options.forEach { item ->
                DropdownMenuItem(text={ Text(item.second) }, onClick={ select(item.first); open=false })
            }
        }
    }
}

/*
 * Builds a Compose screen that registers or edits participants through a form made from the
 * visible field rules, then lists participants with search and registration filters. The form's
 * state lives in `editing`, `values` and `photo`. Save copies the edited participant, overlays the
 * form values and photo id, and passes the result to `save`. The form then resets, and the saved
 * row is highlighted and scrolled into view. Edit on a row loads that participant into the form,
 * and Delete opens a confirmation that calls `action`, while `busy` disables inputs during any
 * upload, save or delete.
 */
@Composable fun SmParticipants(activity:Activity,detail:JSONObject,people:List<JSONObject>,records:List<FieldRecord>,readOnly:Boolean,save:suspend(JSONObject,String,String)->Unit,action:suspend(RecordKind,JSONObject,String)->Unit,imageDb:FieldDatabase?=null,imageOwner:String="") {
    val classData=detail.optJSONObject("class")
    // The form id prefers a positive batchId, then the class's "id", then "classId", and is 0
    // without a class object. For example, batchId 0 with id 12 gives 12, because optInt returns 0
    // for a missing key and takeIf drops it.
    val formId=classData?.optInt("batchId")?.takeIf{it>0} ?: classData?.optInt("id",classData.optInt("classId")) ?: 0
    // Keyed on formId, so switching class drops the participant being edited, and the saver keeps
    // it across configuration changes.
    var editing by rememberSaveable(formId,stateSaver=SmNullableJsonSaver){mutableStateOf<JSONObject?>(null)}
    // Field values by rule key, also keyed on formId and restored through smFieldsSaver.
    val values=rememberSaveable(formId,saver=SmFieldsSaver){mutableStateMapOf<String,String>()}
    // The chosen photo starts over whenever another participant is opened in the form.
    var photo by rememberSaveable(editing,stateSaver=SmNullableJsonSaver){mutableStateOf(editing?.optJSONObject("photo"))}
    var error by remember{mutableStateOf("")}
    var busy by remember{mutableStateOf(false)}
    // Incrementing this recreates the fields under key(formKey), which drops state they remember,
    // such as the scroll position of each choice row.
    var formKey by remember{mutableIntStateOf(0)}
    // Each increment reruns the editor effect below, and the starting 0 means no scroll or focus
    // on first composition.
    var editorFocusRequest by remember{mutableIntStateOf(0)}
    val editorAnchor=remember{BringIntoViewRequester()}
    val editorFocus=remember{FocusRequester()}
    val focusManager=LocalFocusManager.current
    val keyboard=LocalSoftwareKeyboardController.current
    // The participant from the last successful save, used to pick which row to highlight.
    var savedParticipant by remember{mutableStateOf<JSONObject?>(null)}
    // Bumped on every save, so saving the same participant twice still restarts that row's
    // highlight effect.
    var savedSequence by remember{mutableIntStateOf(0)}
    var query by remember{mutableStateOf("")}
    var filter by remember{mutableStateOf("all")}
    var deletion by remember{mutableStateOf<JSONObject?>(null)}
    val scope=rememberCoroutineScope()
    // A null uri from a cancelled picker changes nothing, and a failed accession keeps the
    // previous photo and shows the error.
    val picker=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){ uri->
        if(uri!=null)scope.launch{
            busy=true
            error=""
            runCatching{accessionImage(activity,false,uri)}
                .onSuccess{ photo=it }
                .onFailure{ error=it.message ?: "Upload failed." }
            busy=false
        }
    }
    // Besides giving field captions, these keys decide which participant fields Edit copies into
    // the form.
    val labels= mapOf("name" to "Name","fatherName" to "Father / Husband","mobile" to "Mobile","gender" to "Gender","age" to "Age","category" to "Category","participantCategory" to "Participant category","occupation" to "Work","handicappedStatus" to "Divyang","idType" to "ID Type","idNumber" to "ID No.","address" to "Address","photoUploadId" to "Participant photo")
    // Only rules marked isVisible become fields, in the order the rules arrive.
    val rules=rows(detail,"fieldRules").filter{it.optBoolean("isVisible")}
    val options=detail.optJSONObject("options") ?: JSONObject()
    val registrations=rows(detail,"registrations")
    // Registrations that belong to the given participant.
    fun regs(participant:JSONObject)=registrations.filter{smSameParticipant(it,participant)}
    // A participant counts as registered when a registration or a pending local one names them.
    fun registered(participant:JSONObject)=registered(records,registrations,participant)
    // The first visible text field receives focus when the form is opened.
    val firstTextKey=listOf("name","address","fatherName","mobile","age","idNumber").firstOrNull{key->rules.any{it.optString("key")==key}}
    // Runs after Edit asks for it, once the form has been rebuilt.
    LaunchedEffect(editorFocusRequest){
        if(editorFocusRequest>0){
            // Waiting one frame lets the recreated fields attach before scrolling, and focus is
            // only requested when some text field carries the focusRequester.
            withFrameNanos{}
            editorAnchor.bringIntoView()
            if(firstTextKey!=null)editorFocus.requestFocus()
        }
    }
    BusyOverlay(busy)
    // Every input and action button follows this, so nothing can start while another operation is
    // running.
    val enabled=!readOnly&&!busy
    if(error.isNotBlank())Notice(error)
    SmCard{
        Column(Modifier.fillMaxWidth().bringIntoViewRequester(editorAnchor)){
            Text(if(editing==null)"Register Participant" else "Edit Participant",fontWeight=FontWeight.Bold)
            // The fields sit under formKey so that a reset or a new Edit starts them fresh.
            key(formKey){
                rules.forEach{rule->
                    val fieldKey=rule.optString("key")
                    val label=labels[fieldKey] ?: fieldKey
                    val choices=options.optJSONArray(when(fieldKey){"idType"->"idTypes";"occupation"->"occupations";else->fieldKey})
                    when{
                        // The photo rule always becomes a picker button, whatever options exist
                        // for it.
                        fieldKey=="photoUploadId"->{
                            Button({picker.launch(arrayOf("image/png","image/jpeg","image/webp"))},enabled=enabled,modifier=Modifier.fillMaxWidth()){Text(label)}
                            Text(if(photo==null) "No photo selected" else "Photo selected",fontSize=12.sp)
                        }
                        // A non-empty options array turns the field into choice buttons, and the
                        // chosen one is disabled to mark it as selected.
                        choices!=null&&choices.length()>0->{
                            Text(label)
                            Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp)){
                                (0 until choices.length()).map{choices.optString(it)}.forEach{choice->
                                    OutlinedButton({values[fieldKey]=choice},enabled=enabled&&values[fieldKey]!=choice){Text(choice)}
                                }
                            }
                        }
                        else->OutlinedTextField(values[fieldKey].orEmpty(),{values[fieldKey]=it},label={Text(label)},enabled=enabled,modifier=if(fieldKey==firstTextKey)Modifier.fillMaxWidth().focusRequester(editorFocus) else Modifier.fillMaxWidth())
                    }
                }
            }
            Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp)){
                // Focus and the keyboard are dismissed before the participant is built. Re-parsing
                // editing's text makes a separate copy, so the listed object is not changed before
                // saving succeeds.
                Button(onClick={
                    focusManager.clearFocus(true)
                    keyboard?.hide()
                    val participant=JSONObject(editing?.toString() ?: "{}")
                    values.forEach{(fieldKey,value)->participant.put(fieldKey,value)}
                    photo?.let{participant.put("photoUploadId",it.optString("uploadId")).put("attachments",JSONArray().put(it))}
                    scope.launch{
                        busy=true
                        error=""
                        // The mode is "create" when no participant is being edited and "update"
                        // otherwise.
                        runCatching{save(participant,if(editing==null)"create" else "update","Saving participant...")}
                            .onSuccess{
                                // A successful save resets the form and clears search and filter
                                // so the saved row cannot be hidden. It then arms the highlight,
                                // while a failure keeps the typed values for a retry.
                                editing=null
                                values.clear()
                                query=""
                                filter="all"
                                savedParticipant=participant
                                savedSequence++
                                formKey++
                            }
                            .onFailure{error=it.message ?: "Save failed in phone storage. Please try again."}
                        busy=false
                    }
                },enabled=enabled,modifier=Modifier.weight(1f)){Text("Save")}
                // Cancel clears the form, and the photo resets too because its saved state is
                // keyed on editing.
                if(editing!=null)OutlinedButton({editing=null;values.clear();formKey++},enabled=enabled,modifier=Modifier.weight(1f)){Text("Cancel")}
            }
        }
    }
    SmCard{
        Text("Registered Participants",fontWeight=FontWeight.Bold)
        // These are totals over all participants and registrations, not the filtered list.
        Text("${people.size} participants, ${registrations.size} registrations",fontSize=12.sp)
        OutlinedTextField(query,{query=it},label={Text("Search") },singleLine=true,modifier=Modifier.fillMaxWidth())
        Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp)){ listOf("all" to "All","registered" to "Registered","none" to "Not Reg.").forEach{(value,label)->Button({filter=value},shape=RoundedCornerShape(999.dp),enabled=value!=filter){Text(label)}} }
    }
    // The query matches as a case-insensitive substring of any listed key. The registration filter
    // counts only registrations from detail, while the card tint below also counts pending local
    // registration records.
    val shown=smNewestParticipants(people,records).filter{participant->
        (query.isBlank()||listOf("id","participantId","name","mobile","idNumberMasked","idNumber").any{key->participant.optString(key).contains(query,ignoreCase=true)}) &&
        (filter=="all"||(filter=="registered"&&regs(participant).isNotEmpty())||(filter=="none"&&regs(participant).isEmpty()))
    }
    if(shown.isEmpty())Text("No matching participants.")
    shown.forEach{participant->
        key(participant.optString("localId").ifBlank{participant.optInt("participantId",participant.optInt("id")).toString()}){
        val rowAnchor=remember{BringIntoViewRequester()}
        val rowFocus=remember{FocusRequester()}
        val target=savedParticipant
        val highlighted=target!=null&&smSameParticipant(target,participant)
        // When the row matches the saved participant, it waits a frame, focuses and scrolls the
        // row into view, then drops the highlight after 3.2 seconds.
        LaunchedEffect(highlighted,savedSequence){
            if(highlighted){
                withFrameNanos{}
                rowFocus.requestFocus()
                rowAnchor.bringIntoView()
                delay(3200)
                // Clear the highlight only if no newer save replaced it meanwhile.
                if(savedParticipant===target)savedParticipant=null
            }
        }
        // The highlight colour wins over the registered tint, and unregistered rows are white.
        SmCard(if(highlighted)Color(0xFFD1EDC9) else if(registered(participant))Color(0xFFEEF8E9) else Color.White){
            Column(Modifier.fillMaxWidth().bringIntoViewRequester(rowAnchor).focusRequester(rowFocus).focusable()){
                Text(participant.optString("name"),fontWeight=if(highlighted)FontWeight.Bold else FontWeight.SemiBold)
                // The participantId text is shown, falling back to the numeric id, and " | mobile"
                // is appended only when a mobile exists.
                Text("ID: ${participant.optString("participantId",participant.optInt("id").toString())}"+(participant.optString("mobile").takeIf{it.isNotBlank()}?.let{ " | $it" }.orEmpty()))
                participant.optString("idNumberMasked").takeIf{it.isNotBlank()}?.let{Text("ID No.: $it")}
                val classes=regs(participant).map{it.optString("programName")}.filter{it.isNotBlank()}
                if(classes.isNotEmpty())Text("Registered classes: "+classes.joinToString(" | "),fontWeight=FontWeight.SemiBold)
                if(imageDb!=null)SmParticipantPhoto(activity,imageDb,imageOwner,participant.optString("photoUploadId"))
                Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp)){
                    Button({
                        editing=participant
                        values.clear()
                        // Blank values and the literal "null", which optString yields for a JSON
                        // null, are skipped so they never fill the form.
                        labels.keys.forEach{fieldKey->participant.optString(fieldKey).takeIf{it.isNotBlank()&&it!="null"}?.let{values[fieldKey]=it}}
                        // Clearing the picked photo means Save adds a new photo id only when one
                        // is chosen again. The existing id still travels through
                        // values["photoUploadId"].
                        photo=null
                        // Any save highlight is cancelled once editing starts.
                        savedParticipant=null
                        formKey++
                        editorFocusRequest++
                    },enabled=enabled,modifier=Modifier.weight(1f)){Text("Edit")}
                    OutlinedButton({deletion=participant},enabled=enabled,modifier=Modifier.weight(1f)){Text("Delete")}
                }
            }
        }
    }}
    // The dialog shows while deletion holds a participant, and both dismiss paths clear it.
    deletion?.let{target->
        AlertDialog(onDismissRequest={deletion=null},confirmButton={Button({
            // Clearing first closes the dialog at once, before the delete runs.
            deletion=null
            scope.launch{
                busy=true
                error=""
                // Only failures are handled here, shown as an error notice, and a successful
                // delete changes no local state.
                runCatching{action(RecordKind.PARTICIPANT_DELETE,smPerson(target),"Deleting participant...")}
                    .onFailure{error=it.message ?: "Delete failed."}
                busy=false
            }
        }){Text("Delete")}},dismissButton={TextButton({deletion=null}){Text("Cancel")}},title={Text("Delete participant?")},text={val name=target.optString("name").ifBlank{target.optString("participantId",target.optInt("id").toString())};val participantId=target.optString("participantId",target.optInt("id").toString());val mobile=target.optString("mobile").takeIf{it.isNotBlank()}?.let{" | $it"}.orEmpty();Text("Delete \"$name\" ($participantId$mobile) from local device and continue server sync if online?")})
    }
}

/*
 * Decides whether a participant counts as registered by combining server registration objects with
 * locally queued field records, and also provides the screen's small pieces of state. The screen's
 * state lives in Compose snapshot holders that the get/set wrappers read and write. Background
 * actions go through runWork, which brackets each one with the shared busy and error flags. A
 * picked photo flows from onPhotoPicked through runWork into SmParticipantsPhotoPicker, which stores
 * the imported attachment's descriptor in the photo state.
 */
// State factories and accessors for the screen's remembered values, the background
// task runner that drives busy and error state, the photo-pick callback, and the
// helpers that work out which participants are registered.
private fun newEditingState() = mutableStateOf<JSONObject?>(null)
private fun <K, V> newStateMap(): SnapshotStateMap<K, V> = mutableStateMapOf()
// The photo starts out as the first attachment of the participant being edited.
private fun newPhotoState(editing: MutableState<JSONObject?>) =
	mutableStateOf(getEditing(editing)?.optJSONArray("attachments")?.optJSONObject(0))

private fun getEditing(editing: MutableState<JSONObject?>) = editing.value
internal fun setEditing(editing: MutableState<JSONObject?>, value: JSONObject?) { editing.value = value }
private fun getPhoto(photo: MutableState<JSONObject?>) = photo.value
private fun setPhoto(photo: MutableState<JSONObject?>, value: JSONObject?) { photo.value = value }
private fun getError(error: MutableState<String>) = error.value
private fun setError(error: MutableState<String>, value: String) { error.value = value }
private fun getBusy(busy: MutableState<Boolean>) = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun getFormKey(formKey: MutableIntState) = formKey.intValue
private fun setFormKey(formKey: MutableIntState, value: Int) { formKey.intValue = value }
private fun getEditorFocusRequest(editorFocusRequest: MutableIntState) = editorFocusRequest.intValue
private fun setEditorFocusRequest(editorFocusRequest: MutableIntState, value: Int) {
    editorFocusRequest.intValue = value
}
private fun getSavedParticipant(savedParticipant: MutableState<JSONObject?>) = savedParticipant.value
private fun setSavedParticipant(savedParticipant: MutableState<JSONObject?>, value: JSONObject?) {
    savedParticipant.value = value
}
private fun getSavedSequence(savedSequence: MutableIntState) = savedSequence.intValue
private fun setSavedSequence(savedSequence: MutableIntState, value: Int) {
    savedSequence.intValue = value
}
private fun getQuery(query: MutableState<String>) = query.value
internal fun setQuery(query: MutableState<String>, value: String) { query.value = value }
private fun getFilter(filter: MutableState<String>) = filter.value
private fun setFilter(filter: MutableState<String>, value: String) { filter.value = value }
private fun getDeletion(deletion: MutableState<JSONObject?>) = deletion.value
private fun setDeletion(deletion: MutableState<JSONObject?>, value: JSONObject?) { deletion.value = value }

/**
 * Each launch sets busy and clears the previous error before the block runs, and finally clears
 * busy whether the block returns or throws. A thrown Exception's message becomes the error text,
 * or an empty string if it has none, so the exception does not leave the coroutine.
 */
internal fun runWork(
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	error: MutableState<String>,
	block: suspend () -> Unit,
) {
	scope.launch {
		setBusy(busy, true)
		setError(error, "")
		try {
			block()
		} catch (e: Exception) {
			setError(error, e.message.orEmpty())
		} finally {
			setBusy(busy, false)
		}
	}
}

/**
 * Replaces any earlier photo rather than adding to the attachment list, and stores an empty type
 * when the content resolver reports none.
 */
private suspend fun attachPhoto(activity: Activity, uri: Uri, photo: MutableState<JSONObject?>) {
	val attachment = JSONObject().apply {
		put("path", uri.toString())
		put("type", activity.contentResolver.getType(uri).orEmpty())
	}
	setPhoto(photo, attachment)
}

private fun onPhotoPicked(
	activity: Activity,
	photo: MutableState<JSONObject?>,
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	error: MutableState<String>,
	uri: Uri?,
) {
	// A null uri starts no work and leaves busy, error and photo unchanged.
	if (uri != null) {
		runWork(scope, busy, error) { SmParticipantsPhotoPicker(activity, uri, photo)() }
	}
}

private fun registrationsFor(registrations: List<JSONObject>, p: JSONObject): List<JSONObject> =
	registrations.filter {
		// The participant's key is its participantId, falling back to id; optInt gives 0 for
		// missing keys, so p = {id: 7} matches registrations whose participantId is 7.
		it.optInt("participantId") == p.optInt("participantId", p.optInt("id"))
	}

private fun registered(records: List<FieldRecord>, registrations: List<JSONObject>, p: JSONObject): Boolean {
	// Starts from the ids of this participant's server registrations; queued deletes remove ids
	// from this set.
	var active = registrationsFor(registrations, p).map { it.optInt("id") }.toMutableSet()
	var queued = false
	records.filter {
		// Only records still awaiting delivery count, and they are applied oldest first by
		// updatedAt.
		it.state !in listOf(DeliveryState.SYNCED, DeliveryState.LOCAL_ONLY, DeliveryState.NEEDS_REVIEW)
	}.sortedBy { it.updatedAt }.forEach { record ->
		val pay = JSONObject(record.payload)
		// Matches on a positive server participantId, or on participantLocalId when the
		// participant has a non-blank localId.
		val sameParticipant = (pay.optInt("participantId") > 0 &&
			pay.optInt("participantId") == p.optInt("participantId", p.optInt("id"))) ||
			(p.optString("localId").isNotBlank() && pay.optString("participantLocalId") == p.optString("localId"))
		if (!sameParticipant) return@forEach
		when (record.kind) {
			RecordKind.SCHEME_REGISTRATION -> queued = true
			RecordKind.SCHEME_DELETE -> active.remove(pay.optInt("registrationId"))
			else -> {}
		}
	}
	// For example, one server registration with id 4 plus a queued delete of registrationId 4
	// empties the set, giving false unless a registration is also queued.
	return active.isNotEmpty() || queued
}

/*
 * Builds the participant form from JSON rules and shows a summary of saved participants. Each rule
 * becomes a photo-picker button, a choice list drawn from the options object, or a text field. All
 * of these read and write the same shared state: the values map, the editing record, the attached
 * photo and the form key counter. Saving hands that state to saveParticipantBlock and runs the
 * result through work, while resetting clears it and advances the counter.
 */
// Composables for one participant form field and the saved-participants summary card,
// plus the save and reset actions of the participant form.
@Composable
private fun ParticipantField(
    labels: Map<String, String>,
    options: JSONObject,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    enabled: Boolean,
    values: SnapshotStateMap<String, String>,
    firstTextKey: String?,
    editorFocus: FocusRequester,
    photo: MutableState<JSONObject?>,
    editing: MutableState<JSONObject?>,
    rule: JSONObject,
) {
    // getString throws a JSONException if the rule has no "key", while a missing isMandatory reads
    // as false.
    val key = rule.getString("key")
    val requirement = rule.optBoolean("isMandatory")
    val label = labels[key] ?: key
    // Only idType and occupation map to differently named option arrays; every other key looks up
    // an array under its own name.
    val choiceKey = when (key) {
        "idType" -> "idTypes"
        "occupation" -> "occupations"
        else -> key
    }
    val choices = options.optJSONArray(choiceKey)
    // Photo keys are checked before options, so these fields always render as a button even if
    // options holds an array for them.
    if (key in listOf("photoUploadId", "photoPath")) {
        FieldOutlinedButton(
            onClick = { picker.launch(arrayOf("image/*")) },
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
        ) {
            Icon(Icons.Outlined.PhotoCamera, null)
            // The label changes once a photo object is stored, and it changes back to the rule
            // label when photo is cleared.
            Text(if (photo.value == null) label else "Photo attached · replace", fontSize = 17.sp)
            if (requirement) Text(" *", color = Color.Red)
        }
        return
    }
    if (choices != null) {
        // Each option string serves as both stored value and shown text, and an unset value shows
        // as an empty selection.
        SmChoice(label, (0 until choices.length()).map { choices.getString(it) to choices.getString(it) }, values[key].orEmpty(), enabled, requirement, true) { values[key] = it }
        return
    }
    // An existing participant keeps its stored ID when the field is left empty
    val displayLabel = when {
        // participantId is preferred and falls back to id, then to 0. For example, editing
        // {"id":7} gives optInt("participantId", 7) = 7, which is greater than 0, so the hint is
        // shown; a null editing record gives 0 and the normal label.
        key == "idNumber" && (editing.value?.optInt("participantId", editing.value?.optInt("id") ?: 0) ?: 0) > 0 -> "Leave blank to retain ID"
        else -> label
    }
    // A numeric keyboard only changes input entry; the value is still stored as a string.
    val keyboardType = if (key in listOf("age", "mobile")) KeyboardType.Number else KeyboardType.Text
    SmParticipantField(
        value = values[key].orEmpty(),
        onChange = { values[key] = it },
        hint = displayLabel,
        icon = participantIcon(key),
        required = requirement,
        enabled = enabled,
        singleLine = key != "address",
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = if (key == firstTextKey) Modifier.focusRequester(editorFocus) else Modifier,
        titleCase = key in setOf("name", "fatherName", "address", "occupation", "category", "participantCategory"),
    )
}

@Composable
private fun ColumnScope.participantsSummary(
    people: List<JSONObject>,
    registrations: List<JSONObject>,
    query: MutableState<String>,
    filter: MutableState<String>,
) {
    // The counts come straight from the list sizes, whatever the current search or filter is.
    Text("Saved · ${people.size} participants · ${registrations.size} registrations", fontWeight = FontWeight.Bold)
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Search name, guardian, ID, phone") },
        placeholder = { Text("Search participants") },
    )
    SmChoice("Registration Status", listOf("all" to "All participants", "registered" to "Registered", "none" to "Not registered"), filter.value) { filter.value = it }
    // Restores the defaults: an empty query and the "all" filter.
    TextButton(onClick = { query.value = ""; filter.value = "all" }, shape = RoundedCornerShape(8.dp)) { Text("Clear filters") }
}

private fun saveParticipantClick(
    values: SnapshotStateMap<String, String>,
    rules: List<JSONObject>,
    save: suspend (JSONObject, String?, String?) -> Unit,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    editing: MutableState<JSONObject?>,
    labels: Map<String, String>,
    photo: MutableState<JSONObject?>,
    formKey: MutableIntState,
    query: MutableState<String>,
    filter: MutableState<String>,
    savedParticipant: MutableState<JSONObject?>,
    savedSequence: MutableIntState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) = runWork(scope, busy, error) { SmParticipantsSave(values, rules, save, focusManager, keyboard, editing, labels, photo, formKey, query, filter, savedParticipant, savedSequence)() }

/**
 * Clears the editing record, the values and the photo, then raises formKey by one, for example 3
 * to 4, so every reset produces a new key value.
 */
private fun resetParticipant(values: SnapshotStateMap<String, String>, editing: MutableState<JSONObject?>, photo: MutableState<JSONObject?>, formKey: MutableIntState) {
    editing.value = null
    values.clear()
    photo.value = null
    formKey.intValue = formKey.intValue + 1
}

/*
 * Renders one participant card inside an existing column: a focusable header row with a gender
 * glyph, name, optional parent and phone lines, and edit and delete buttons, followed by summary
 * detail lines and, when the detail configuration allows it, a collapsible scheme section. All
 * data is read from the participant and detail JSON objects, and blank or missing fields hide
 * their optional lines. The edit and delete buttons pass the caller-owned state holders to
 * startParticipantEdit and requestParticipantDeletion, so their effects reach the caller through that shared
 * state. The scheme section's open flag is local to this card.
 */
// Card body for one participant: header row with name and edit/delete actions,
// detail lines, and the optional scheme registration section.
@Composable
fun ColumnScope.SmParticipantCardBody(
    rowAnchor: BringIntoViewRequester,
    rowFocus: FocusRequester,
    participant: JSONObject,
    detail: JSONObject,
    activity: Activity,
    records: List<FieldRecord>,
    enabled: Boolean,
    action: suspend (RecordKind, JSONObject, String) -> Unit,
    imageDb: FieldDatabase,
    imageOwner: String,
    highlighted: Boolean,
    editing:MutableState<JSONObject?>,
    values: SnapshotStateMap<String, String>,
    photo: MutableState<JSONObject?>,
    savedParticipant: MutableState<JSONObject?>,
    labels: Map<String, String>,
    formKey: MutableIntState,
    editorFocusRequest: MutableIntState,
    deletion: MutableState<JSONObject?>,
    registrations: List<JSONObject>,
) {
  // The test tag uses localId when it is not blank; otherwise it uses participantId, then id, then
  // 0 as optInt defaults. For example, a blank localId, no participantId and an id of 42 give
  // "participant-42".
  Row(
      modifier =
          Modifier.bringIntoViewRequester(rowAnchor)
              .focusRequester(rowFocus)
              .focusable()
              .testTag(
                  "participant-${participant.optString("localId").ifBlank { participant.optInt("participantId", participant.optInt("id")) }}"),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
  ) {
    // Only the exact, case-sensitive value "Female" picks the first glyph and colour; any other or
    // missing gender shows the second glyph in smBlue.
    Text(
        text = if (participant.optString("gender") == "Female") "♀" else "♂",
        color = if (participant.optString("gender") == "Female") Color(0xFFC74C91) else smBlue,
        fontSize = 24.sp,
    )
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      // The marker shows only while the caller passes highlighted as true.
      if (highlighted) Text("Updated", color = smGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
      Text(participant.optString("name"), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
      if (participant.optString("fatherName").isNotBlank())
          SmParticipantMeta(Icons.Outlined.People, participant.optString("fatherName"))
      if (participant.optString("mobile").isNotBlank())
          SmParticipantMeta(Icons.Outlined.Phone, participant.optString("mobile"))
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      // The click lambda is remembered against editing, participant, values and photo, so it is
      // rebuilt only when one of those instances changes; enabled gates both buttons.
      IconButton(onClick = remember(editing,participant,values,photo){{startParticipantEdit(participant, values,  savedParticipant,editing, labels, photo, formKey, editorFocusRequest)}}, enabled = enabled) { EditIcon() }
      // Keyed only on participant, the delete lambda hands the deletion state holder to
      // requestParticipantDeletion.
      IconButton(onClick = remember(participant){{requestParticipantDeletion(participant,  deletion)}}, enabled = enabled) { DeleteIcon() }
    }
  }
  // This line is always shown, even when fields are empty, because optString returns an empty
  // string for missing keys. For example, "Male", age 34 and "OBC" give "Male / 34 years / OBC",
  // and a missing age gives " years".
  SmParticipantMeta(
      Icons.Outlined.Info,
      listOf(
              participant.optString("gender"),
              "${participant.optString("age")} years",
              participant.optString("category"),
          )
          .joinToString(" / "),
  )
  // This line is always shown; blank occupation or status fields leave empty text around the
  // separator.
  SmParticipantMeta(
      Icons.Outlined.WorkOutline,
      "${participant.optString("occupation")} / Divyang: ${participant.optString("handicappedStatus")}",
  )
  // The ID line appears only when a masked number is present, so the raw type alone is never
  // shown.
  if (participant.optString("idNumberMasked").isNotBlank())
      SmParticipantMeta(
          Icons.Outlined.Badge,
          "${participant.optString("idType")}: ${participant.optString("idNumberMasked")}",
      )
  // The summary is based on the list returned by regs for this participant: an empty list reads
  // "Not registered", and three entries read "3 scheme registrations".
  SmParticipantMeta(
      Icons.Outlined.AccountBalance,
      if (registrationsFor(registrations,participant).isEmpty()) "Not registered"
      else "${registrationsFor(registrations,participant).size} scheme registrations",
  )
  if (participant.optString("deliveryState").isNotBlank())
      SmParticipantMeta(Icons.Outlined.Sync, participant.optString("deliveryState"))
  // A missing configuration object makes the safe call yield null, which is not true, so the
  // scheme section stays hidden.
  if (detail.optJSONObject("configuration")?.optBoolean("allowSchemes") == true) {
    // remember has no keys here, so the flag starts false and lasts only while this section stays
    // in composition.
    val showSchemes = remember { mutableStateOf(false) }
    TextButton(
        onClick = remember { {toggleSchemes(showSchemes)} },
        content = {SchemesToggleLabel(showSchemes)},
    )
    // The form receives the same per-participant list from regs that the summary line counts.
    if (schemesShown(showSchemes))
        SmSchemeForm(
            activity,
            detail,
            participant,
            registrationsFor(registrations,participant),
            records,
            enabled,
            action,
            imageDb,
            imageOwner,
        )
  }
}

/**
 * Both icons pass no content description and share an 18.dp size inside their IconButtons.
 */
@Composable
private fun EditIcon() = Icon(Icons.Outlined.Edit, null, tint = smBlue, modifier = Modifier.size(18.dp))

/**
 * This icon is tinted with its own fixed colour instead of smBlue.
 */
@Composable
private fun DeleteIcon() =
    Icon(Icons.Outlined.Delete, null, tint = Color(0xFFB42318), modifier = Modifier.size(18.dp))

/*
 * Gives the participants screen the click handlers and small composables it uses, all acting on
 * Compose state holders that the caller owns and passes in. Choosing a participant copies its
 * labelled fields and first attachment into the editor state, then bumps two counters. The schemes
 * toggle flips a single Boolean, and the icon reads that same Boolean. Deletion runs through the
 * deletion holder: setting it to a participant opens the dialog, and setting it to null closes it.
 */
// Handlers of the SmParticipants screen: filling the editor from a participant,
// the government schemes toggle and the delete confirmation dialog.

fun startParticipantEdit(
    p: JSONObject,
    values: SnapshotStateMap<String, String>,
    savedParticipant: MutableState<JSONObject?>,
    editing: MutableState<JSONObject?>,
    labels: Map<String, String>,
    photo: MutableState<JSONObject?>,
    formKey: MutableIntState,
    editorFocusRequest: MutableIntState,
) {
    setSavedParticipant(savedParticipant, null)
    setEditing(editing, p)
    // Clearing first stops fields left over from the previously edited participant from staying in
    // the form, since only keys that are in labels get copied back.
    values.clear()
    p.keys().forEach {
        if (it in labels.keys)
            values[it] = p.optString(it)
    }
    // Only the first attachment is used; this is null when the array is absent or empty.
    photo.value = p.optJSONArray("attachments")?.optJSONObject(0)
    // Both counters go up instead of being set, so they change even when the same participant is
    // picked twice, for example 3 becomes 4 and then 5.
    formKey.intValue += 1
    editorFocusRequest.intValue += 1
}

fun requestParticipantDeletion(
    p: JSONObject,
    deletion: MutableState<JSONObject?>,
) {
    setDeletion(deletion, p)
}

private fun schemesShown(showSchemes: MutableState<Boolean>): Boolean {
    return showSchemes.value
}

private fun setSchemesShown(showSchemes: MutableState<Boolean>, value: Boolean) {
    showSchemes.value = value
}

fun toggleSchemes(showSchemes: MutableState<Boolean>) {
    // Reads the current value through the getter and writes back its negation, so true becomes
    // false.
    setSchemesShown(showSchemes, !schemesShown(showSchemes))
}

@Composable
fun RowScope.SchemesToggleLabel(showSchemes: MutableState<Boolean>) {
    Icon(imageVector = Icons.Outlined.AccountBalance, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(text = " Govt. schemes")
    // ExpandLess shows while the list is open and ExpandMore while it is closed.
    Icon(imageVector = (if (schemesShown(showSchemes)) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore), contentDescription = null)
}

fun cancelParticipantDeletion(deletion: MutableState<JSONObject?>) {
    setDeletion(deletion, null)
}

@Composable
fun RemoveParticipantButton(
    scope: CoroutineScope,
    action: suspend (RecordKind, JSONObject, String?) -> Unit,
    p: JSONObject,
    busy: MutableState<Boolean>,
    deletion: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    TextButton(
        onClick = {
            runWork(
                scope,
                busy,
                error,
            ) {
                // Removes the participant, then closes the confirmation dialog
                SmParticipantsDelete(action, p, deletion)()
            }
        },
        content = { Text(text = "Remove") },
        enabled = !getBusy(busy),
        shape = RoundedCornerShape(8.dp),
    )
}

@Composable
fun CancelRemoveParticipantButton(deletion: MutableState<JSONObject?>) {
    // Cancel has no busy check, so it can close the dialog during a removal.
    TextButton(
        onClick = {
            setDeletion(deletion, null)
        },
        content = { Text(text = "Cancel") },
        shape = RoundedCornerShape(8.dp),
    )
}

@Composable
fun RemoveParticipantText(p: JSONObject) {
    // A missing name gives org.json's empty string, so the sentence still reads.
    Text(text = "Remove " + p.optString("name") + " and their related entries from this batch?")
}

/*
 * Shows a person's government-scheme registrations as a Compose form above a list, and turns each
 * user action into a call to the supplied suspend `action`. The user picks a scheme, enters an
 * enrolment number and can attach an image or PDF through the system document picker. Add sends a
 * SCHEME_REGISTRATION record carrying the attachment URI. Tapping a listed registration loads it into the
 * form, and Re-submit then sends an ACTIVITY record with "schemes_register". Delete asks for
 * confirmation first and then sends "schemes_delete_registration". All of these flows share
 * remembered state, and `busy` disables the inputs while any of their coroutines runs.
 */
/** Person scheme registrations: enrolment form (with document attach) and the list of existing registrations. */
@Composable
fun SmSchemeForm(
    activity: Activity,
    detail: JSONObject,
    person: JSONObject,
    registrations: List<JSONObject>,
    records: List<FieldRecord>,
    enabled: Boolean,
    action: suspend (RecordKind, JSONObject, String) -> Unit,
    db: FieldDatabase? = null,
    owner: String = "",
) {
    // The selected scheme id as a decimal string, with "" meaning none. To be found again, it must
    // equal optInt("id").toString() of a row in the "schemes" list.
    var schemeId by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    // Set only after the picked file was read and found non-empty. It is sent along, as a string,
    // only with new entries.
    var attachUri by remember { mutableStateOf<Uri?>(null) }
    /** Registration currently loaded into the form for editing —
     * null when adding a new one. */
    var editingReg by remember { mutableStateOf<JSONObject?>(null) }
    // Empty means no message is shown. It is filled by validation, by a failed file read, or by an
    // exception from `action`.
    var submitError by remember { mutableStateOf("") }
    // While true, BusyOverlay is shown and every editing control is disabled. It is set around
    // each launched coroutine.
    var busy by remember { mutableStateOf(false) }
    /** Registration awaiting the delete confirmation — null when no
     * delete confirm is open. */
    var pendingDeleteReg by remember { mutableStateOf<JSONObject?>(null) }
    // Coroutines launched from this scope are cancelled when the form leaves composition.
    val scope = rememberCoroutineScope()
    // OpenDocument lets the user pick one document. The callback receives null when the picker is
    // cancelled.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) {
            // Cancelling the picker also drops any attachment chosen earlier.
            attachUri = null
        } else {
            scope.launch {
                busy = true
                // The whole file is read on the IO dispatcher only to prove it can be read and is
                // non-empty. The bytes are then discarded and only the URI is kept. A null stream
                // from openInputStream becomes an empty array and is therefore reported as
                // unreadable.
                val bytes = withContext(Dispatchers.IO) {
                    activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                }
                busy = false
                // A zero-byte file counts as unreadable. For example, picking an empty PDF sets
                // the error message and leaves attachUri at its previous value.
                if (bytes.isNotEmpty()) attachUri = uri else submitError = "Could not read the file"
            }
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BusyOverlay(busy)
        HorizontalDivider()
        Text(
            "Scheme registrations (${registrations.size})",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        if (submitError.isNotBlank()) {
            Text(submitError, color = smRed, fontSize = 12.sp)
        }
        // Each scheme row becomes an (id string, title) option, so {"id":7,"title":"X"} turns into
        // "7" to "X". A row without an id yields "0".
        val schemes = detail.rows("schemes")
        val schemeOptions = schemes
            .map { it.optInt("id").toString() to it.optString("title") }
        SmChoice(
            "Select Govt. scheme", schemeOptions, schemeId, enabled && !busy, mandatory = true,
        ) {
            schemeId = it
        }
        // Enrolment identifier.
        OutlinedTextField(
            value = number,
            onValueChange = { number = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && !busy,
            singleLine = true,
            textStyle = TextStyle(fontSize = 16.sp),
            placeholder = { Text("Enrolment number") },
            leadingIcon = { Text("#") },
        )
        // Attach a document to the registration.
        FieldButton(
            onClick = { pickFile.launch(arrayOf("image/*", "application/pdf")) },
            enabled = enabled && !busy,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF277D78)),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label tracks only whether an attachment is set, not which file it is.
            Text(if (attachUri == null) "Attach images" else "Image attached")
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only offered when the selected scheme has a link.
            val hasUrl = schemes.any {
                // True only when a scheme row matches the selected id and has a non-blank url. An
                // empty schemeId never matches, because optInt always gives a number.
                it.optInt("id").toString() == schemeId && it.optString("url").isNotBlank()
            }
            FieldOutlinedButton(
                onClick = {
                    val url = schemes
                        .firstOrNull { it.optInt("id").toString() == schemeId }
                        ?.optString("url")
                    if (!url.isNullOrBlank()) {
                        // runCatching swallows a failed launch, for example when no app can open
                        // the link, so the click simply does nothing.
                        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                },
                enabled = hasUrl,
                shape = RoundedCornerShape(8.dp),
            ) { Text(if (schemeId.isBlank()) "View scheme" else "View scheme #$schemeId") }
            // The button is disabled while schemeId is blank, so the first branch below only
            // guards against a stale click.
            FieldButton(
                enabled = enabled && !busy && schemeId.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                onClick = {
                    val editing = editingReg
                    if (schemeId.isBlank()) {
                        submitError = "Please select the Govt. scheme you are adding to."
                    } else if (number.isBlank()) {
                        submitError = "Please add a valid number, or re-submit with a different scheme!"
                    } else {
                        submitError = ""
                        // Each branch assigns kind, payload and attachment exactly once.
                        val kind: RecordKind
                        val payload: JSONObject
                        val attachment: String
                        if (editing != null) {
                            // Edit an existing registration: re-dispatch the
                            // register action for the same scheme.
                            kind = RecordKind.ACTIVITY
                            // An edit re-sends the register action for the person and the chosen
                            // scheme. schemeId is always numeric here because it came from optInt
                            // values. number was already checked to be non-blank, so ifBlank never
                            // substitutes null.
                            payload = JSONObject()
                                .put("action", "schemes_register")
                                .put("participantId", person.optLong("id"))
                                .put("schemeId", schemeId.toLong())
                                .put("enrolmentIdentifier", number.ifBlank { null })
                            // Edits never carry an attachment, even if a file was picked while
                            // editing.
                            attachment = ""
                        } else {
                            kind = RecordKind.SCHEME_REGISTRATION
                            // A new entry records the person's name as "first last", plus the
                            // scheme, the enrolment number, status NEW and an empty assignedTo.
                            payload = JSONObject()
                                .put("personName", "${person.optString("firstName")} ${person.optString("lastName")}")
                                .put("schemeId", schemeId.toLong())
                                .put("enrolmentIdentifier", number)
                                .put("status", "NEW")
                                .put("assignedTo", "")
                            attachment = attachUri?.toString().orEmpty()
                        }
                        // The form is reset only when `action` returns without throwing. On
                        // failure the fields are kept so the user can retry, and the error shows
                        // the exception message or a default text.
                        scope.launch {
                            busy = true
                            try {
                                action(kind, payload, attachment)
                                // Clearing editingReg switches the button back from Re-submit to
                                // Add.
                                editingReg = null
                                schemeId = ""; number = ""; attachUri = null
                            } catch (e: Exception) {
                                submitError = e.message ?: "Could not save the registration"
                            } finally {
                                busy = false
                            }
                        }
                    }
                },
            ) { Text(if (editingReg != null) "Re-submit" else "Add") }
        }
        // Registration whose details are shown in a dialog — null when none.
        var viewingReg by remember { mutableStateOf<JSONObject?>(null) }
        // One card is drawn per registration, in list order.
        registrations.forEach { reg ->
            Surface(
                color = Color(0xFFF4F6FA),
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column {
                    // Tapping the card loads it into the form. schemeId comes from the nested
                    // "scheme" object, or "" if that object is absent. Any picked file is cleared,
                    // since edits do not send one.
                    Column(
                        Modifier.fillMaxWidth().clickable(enabled = enabled && !busy) {
                            // Load this registration into the form for editing.
                            editingReg = reg
                            schemeId = reg.optJSONObject("scheme")?.optInt("id")?.toString().orEmpty()
                            number = reg.optString("enrolmentIdentifier")
                            attachUri = null
                        }.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // The fallback to the registration's own id is used only when the nested
                        // scheme object is absent. A scheme object without a title shows an empty
                        // string.
                        Text(
                            reg.optJSONObject("scheme")?.optString("title")
                                ?: "Scheme #${reg.optInt("id")}",
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp,
                        )
                        // "Status: <value>   Date: <date>" — label plain, value bold.
                        Text(
                            buildAnnotatedString {
                                // Each pushStyle is matched by a pop, so the trailing date text
                                // falls back to the Text's default style.
                                pushStyle(SpanStyle(fontWeight = FontWeight.Normal))
                                append("Status: ")
                                pop()
                                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                                append(reg.optString("approvalStatus"))
                                pop()
                                append("   Date: ${reg.optString("registrationDate")}")
                            },
                            fontSize = 12.sp,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // View stays clickable while busy because it only opens a read-only
                        // dialog.
                        Text(
                            "View",
                            color = smNavy,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clickable { viewingReg = reg }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                        )
                        // Delete needs a confirmation before it is sent.
                        Text(
                            "Delete",
                            color = smRed,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            textDecoration = TextDecoration.Underline,
                            modifier = Modifier
                                .clickable(enabled = enabled && !busy) { pendingDeleteReg = reg }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }
        // The details dialog is shown only while viewingReg is non-null. Dismissing it or tapping
        // Close clears viewingReg.
        viewingReg?.let { reg ->
            Dialog(onDismissRequest = { viewingReg = null }) {
                Surface(shape = RoundedCornerShape(8.dp)) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            reg.optJSONObject("scheme")?.optString("title")
                                ?: "Scheme #${reg.optInt("id")}",
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp,
                        )
                        // optString gives an empty value when the registration has no enrolment
                        // identifier.
                        Text("Enrolment: ${reg.optString("enrolmentIdentifier")}", fontSize = 12.sp)
                        Text(
                            "Close",
                            fontWeight = FontWeight.Bold,
                            color = smNavy,
                            modifier = Modifier.clickable { viewingReg = null }.padding(8.dp),
                        )
                    }
                }
            }
        }
    }
    // The confirmation dialog sits outside the Column and is driven only by pendingDeleteReg.
    pendingDeleteReg?.let { reg ->
        AlertDialog(
            onDismissRequest = { pendingDeleteReg = null },
            confirmButton = {
                Text(
                    "OK",
                    fontWeight = FontWeight.Bold,
                    color = smRed,
                    modifier = Modifier.clickable {
                        val id = reg.optLong("id")
                        // optLong returns 0 when "id" is missing or not numeric. That case is
                        // treated as undeletable, and the dialog stays open showing the error.
                        if (id == 0L) {
                            submitError = "Could not delete registration"
                            return@clickable
                        }
                        submitError = ""
                        // The request names both the person and the registration. For example,
                        // person 12 and registration 40 send
                        // {"action":"schemes_delete_registration","participantId":12,"id":40}.
                        val payload = JSONObject()
                            .put("action", "schemes_delete_registration")
                            .put("participantId", person.optLong("id"))
                            .put("id", id)
                        scope.launch {
                            busy = true
                            try {
                                action(RecordKind.ACTIVITY, payload, "")
                            } catch (e: Exception) {
                                submitError = e.message ?: "Could not delete registration"
                            } finally {
                                busy = false
                            }
                            // The dialog closes only after `action` has finished, whether it
                            // succeeded or failed. Any failure message stays visible in the form
                            // afterwards.
                            pendingDeleteReg = null
                        }
                    }.padding(8.dp),
                )
            },
            dismissButton = {
                Text(
                    "Cancel",
                    fontWeight = FontWeight.Bold,
                    color = smNavy,
                    modifier = Modifier.clickable { pendingDeleteReg = null }.padding(8.dp),
                )
            },
            title = { Text("Delete this registration?") },
        )
    }
}

/*
 * Supplies the pieces of a Compose registration form for participant schemes: labels whose text
 * follows form state, input handlers, and starters for background work. All form state lives in
 * MutableState holders passed in by the caller, so every helper reads and writes the same shared
 * values and owns none of them. Picking a screenshot and submitting both go through runSchemeWork,
 * which keeps the busy flag and error text current so the UI can show progress and the last
 * failure.
 */
/**
 * These private extension properties only forward to value, so writing through schemeValue and the
 * others changes the same state that Compose readers observe.
 */
private var MutableState<String>.schemeValue: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.numberValue: String
    get() = value
    set(value) { this.value = value }

private var MutableState<JSONObject?>.screenshotValue: JSONObject?
    get() = value
    set(value) { this.value = value }

private var MutableState<JSONObject?>.editingValue: JSONObject?
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.errorValue: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.busyValue: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<JSONObject?>.deleteValue: JSONObject?
    get() = value
    set(value) { this.value = value }

// Runs the block in the background, flagging busy and recording the error message.
private fun CoroutineScope.runSchemeWork(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    block: suspend () -> Unit
) {
    // busy is set before the block runs and cleared in finally, so it returns to false whether the
    // block returns or throws. A successful run clears any earlier error. A failure stores its
    // message, or an empty string when the exception has none.
    launch {
        busy.value = true
        try {
            block()
            error.value = ""
        } catch (e: Exception) {
            error.value = e.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
}

private fun CoroutineScope.onSchemePicked(
    activity: Activity,
    screenshot: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    uri: Uri?
) {
    // A null Uri starts no work and leaves screenshot, busy and error unchanged.
    uri?.let {
        runSchemeWork(busy, error) {
            loadSchemeScreenshot(activity, it, screenshot)
        }
    }
}
private fun onSchemeChanged(scheme: MutableState<String>, it: String) { scheme.value = it }
/**
 * Input longer than 120 characters keeps only its first 120, so a 130-character paste loses its
 * last 10. Shorter input is stored whole.
 */
private fun onNumberChanged(number: MutableState<String>, it: String) { number.value = it.take(120) }

private fun launchPicker(picker: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // The MIME filter limits the offered documents to images of any subtype.
    picker.launch(arrayOf("image/*"))
}

@Composable
private fun RowScope.SchemeUploadLabel(screenshot: MutableState<JSONObject?>) {
    Icon(Icons.Outlined.Upload, null, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    // The label switches to the replace wording as soon as screenshot holds a non-null object.
    Text(
        if (screenshot.value == null) "Upload confirmation screenshot" else "Screenshot attached - replace",
        fontSize = 14.sp
    )
}

// Opens the selected scheme's registration URL, only for http(s) links.
private fun openRegistrationUrl(schemes: List<JSONObject>, scheme: MutableState<String>, activity: Activity) {
    // The id is read with optInt and turned into a string to compare with the selected scheme
    // text, so a selection of "3" matches an object with id 3. An object without a usable id reads
    // as 0.
    val url = schemes.firstOrNull { it.optInt("id").toString() == scheme.value }?.optString("url")
    // With no matching scheme, url is null and the empty string parses to a Uri with no scheme, so
    // the check below skips the launch.
    val uri = Uri.parse(url ?: "")
    // runCatching discards any failure from startActivity, such as no installed app being able to
    // open the link, so the call ends quietly instead of throwing.
    if (uri.scheme in listOf("https", "http")) runCatching {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

@Composable
private fun RowScope.SchemeHint(scheme: MutableState<String>) {
    // A blank selection, including only whitespace, shows the prompt instead of the URL caption.
    Text(
        if (scheme.value.isBlank()) "Select a scheme first" else "Registration URL",
        fontSize = 12.sp
    )
}

private fun CoroutineScope.submitScheme(
    records: List<FieldRecord>,
    person: JSONObject,
    action: suspend (RecordKind, JSONObject, String) -> Unit,
    scheme: MutableState<String>,
    number: MutableState<String>,
    editing: MutableState<JSONObject?>,
    screenshot: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Submission runs through runSchemeWork, so busy and error track it the same way they track a
    // screenshot pick.
    runSchemeWork(busy, error) {
        saveSchemeRegistration(records, person, action, scheme, number, editing, screenshot)
    }
}

@Composable
private fun RowScope.SubmitLabel(editing: MutableState<JSONObject?>) {
    // A null editing value means a new entry and shows Add. Otherwise an existing record is being
    // changed and Save is shown.
    Icon(
        if (editing.value == null) Icons.Outlined.Add else Icons.Outlined.Save,
        null,
        Modifier.size(18.dp)
    )
    Text(if (editing.value == null) "Add Registration" else "Save edit", fontSize = 12.sp)
}

private var MutableState<JSONObject?>.previewValue: JSONObject?
    get() = value
    set(value) { this.value = value }

/*
 * Draws one participant registration row from a JSON record: a screenshot thumbnail, the scheme
 * title, the masked number, and edit and delete buttons. The row keeps no state of its own. Each
 * tap only writes the record, or values taken from it, into MutableState holders that the caller
 * passes in and reads to run the preview, edit and delete flows. Both buttons are disabled while
 * busy is true or enabled is false.
 */
/**
 * Missing keys in r read as "" or 0 through optString and optInt, so a sparse record still
 * renders.
 */
@Composable
private fun SchemeRegistrationRow(
    r: JSONObject,
    enabled: Boolean,
    db: FieldDatabase?,
    activity: Activity,
    owner: String,
    schemes: List<JSONObject>,
    editing: MutableState<JSONObject?>,
    scheme: MutableState<String>,
    number: MutableState<String>,
    screenshot: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    delete: MutableState<JSONObject?>,
    preview: MutableState<JSONObject?>
) {
    Row(
        modifier = Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier.size(60.dp).clickable(enabled = r.optString("path").isNotBlank()) { preview.value = r },
            contentAlignment = Alignment.Center
        ) {
            // With no database or a blank path, a generic icon is shown instead.
            if (db != null && r.optString("path").isNotBlank()) {
                SmImage(activity, db, owner, r.optString("path"), null, Modifier.fillMaxSize(), "View registration screenshot")
            } else {
                Icon(Icons.Outlined.Image, contentDescription = "Registration screenshot", tint = smBlue)
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Match on schemeId. For example, schemeId 3 with schemes whose ids are 1 and 3 shows
            // the title of id 3. If no id matches, the text falls back to "Scheme".
            val sch = schemes.find { it.optInt("id") == r.optInt("schemeId") }
            Text(sch?.optString("title") ?: "Scheme", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(r.optString("numberMasked"), fontSize = 12.sp)
        }
        IconButton(
            onClick = { editing.value = r; scheme.value = r.optInt("schemeId").toString(); number.value = ""; screenshot.value = null },
            modifier = Modifier.size(36.dp),
            enabled = enabled && !busy.value
        ) { Icon(Icons.Outlined.Edit, contentDescription = "Edit") }
        IconButton(
            onClick = { delete.value = r },
            modifier = Modifier.size(36.dp),
            enabled = enabled && !busy.value
        ) { Icon(Icons.Outlined.Delete, contentDescription = "Delete") }
    }
}

/*
 * Builds the Compose pieces of a participant screen: a card that enlarges a record's registration
 * screenshot, the Delete and Cancel buttons of a deletion dialog, and a check for whether two JSON
 * records are the same participant. The card and the dialog are driven by
 * MutableState<JSONObject?> holders called preview and delete, and putting null into either one
 * clears it. A deletion runs through runWork with shared busy and error states.
 */
private fun clearPreview(preview: MutableState<JSONObject?>) {
    preview.previewValue = null
}

// Card showing the registration screenshot of a scheme record, with a button that closes the preview.
@Composable
private fun smSchemePreviewSurface(db: FieldDatabase?, activity: Activity, owner: String, r: JSONObject, preview: MutableState<JSONObject?>) {
    Surface(shape = RoundedCornerShape(12.dp),
        color = Color.White) {
        Column(modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Registration screenshot",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // The close icon only resets the preview holder; the screenshot itself is left
                // untouched.
                IconButton(onClick = { clearPreview(preview) }) {
                    Icon(Icons.Default.Close, contentDescription = "Close")
                }
            }
            // Without a database the card shows only its header row, because SmImage needs db to
            // load the picture.
            if (db != null) {
                SmImage(activity,
                    db,
                    owner,
                    r.optString("path"),
                    null,
                    Modifier.fillMaxWidth()
                        .heightIn(min = 240.dp, max = 520.dp),
                    "Registration screenshot enlarged",
                    true)
            }
        }
    }
}

private fun clearDelete(delete: MutableState<JSONObject?>) {
    delete.deleteValue = null
}

// Confirms the deletion: runs the action for the record in the background and closes the dialog.
@Composable
private fun smSchemeDeleteConfirmButton(scope: CoroutineScope, action: suspend (RecordKind, JSONObject, String) -> Unit, person: JSONObject, r: JSONObject, delete: MutableState<JSONObject?>, busy: MutableState<Boolean>, error: MutableState<String>) {
    TextButton(shape = RoundedCornerShape(8.dp),
        onClick = {
            runWork(scope, busy, error) {
                // The scheme delete for the person and the chosen record is queued, suspended
                // inside runWork.
                // The holder is cleared only after the action returns without throwing, so a
                // failed delete leaves the dialog's record in place.
                deleteSchemeRegistration(action, person, r, delete)
            }
        }) { Text("Delete") }
}

@Composable
private fun smSchemeDeleteCancelButton(delete: MutableState<JSONObject?>) {
    TextButton(shape = RoundedCornerShape(8.dp),
        onClick = { clearDelete(delete) },
        ) { Text("Cancel") }
}

// Two records are the same participant when their local ids match, or when both carry the same positive server id.
fun smSameParticipant(a: JSONObject, b: JSONObject): Boolean =
    a.optString("localId").isNotBlank() && a.optString("localId") == b.optString("localId") ||
        a.optInt("participantId", a.optInt("id")).let { it > 0 && it == b.optInt("participantId", b.optInt("id")) }

/*
 * Backs a dropdown of key-label pairs and an icon-text row. selectChoice hands the picked pair's
 * key to the caller's callback, and both it and dismissChoice clear the shared expanded flag to
 * close the menu.
 */
// Closes the choice dropdown.
private fun dismissChoice(expanded: MutableState<Boolean>) {
   expanded.value = false
}

// Passes the picked key on and closes the choice dropdown.
private fun <T> selectChoice(
   select: (T) -> Unit,
   item: Pair<T, String>,
   expanded: MutableState<Boolean>
) {
   // If select throws, expanded is never cleared and the dropdown stays open.
   select.invoke(item.first)
   expanded.value = false
}

// Label of one dropdown entry.
@Composable
private fun choiceItemText(item: Pair<*, String>) {
   Text(item.second)
}

// Icon followed by text; shows nothing when the text is blank.
@Composable
private fun SmParticipantMeta(icon: ImageVector, text: String) {
   // Whitespace-only text such as "  " also counts as blank, so no empty row or spacing appears.
   if (!text.isBlank()) {
      Row(
         verticalAlignment = Alignment.CenterVertically,
         horizontalArrangement = Arrangement.spacedBy(7.dp)
      ) {
         // The null content description marks the icon as decorative, so accessibility services
         // read only the text beside it.
         Icon(
            icon,
            null,
            Modifier.size(20.dp),
            teal
         )
         Text(text, fontSize = 14.sp)
      }
   }
}

/*
 * Builds the participant add or edit form inside a Compose column: a heading, the participant
 * fields in a fixed order, and Save and Reset buttons. Field values, the chosen photo and the
 * participant being edited live in caller-owned state (values, photo, editing), which every
 * participantField call receives. The field block is wrapped in key(formKey), so a new formKey
 * value discards and recreates every field composable with fresh internal state. Saving goes
 * through saveParticipant with the supplied save function, coroutine scope, and busy and error
 * state.
 */
@Composable
private fun ColumnScope.participantEditor(
    editorAnchor: BringIntoViewRequester,
    rules: List<JSONObject>,
    values: SnapshotStateMap<String, String>,
    photo: MutableState<JSONObject?>,
    editing: MutableState<JSONObject?>,
    options: JSONObject,
    labels: Map<String, String>,
    enabled: Boolean,
    firstTextKey: String?,
    editorFocus: FocusRequester,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    save: suspend (JSONObject, String?, String?) -> Unit,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    formKey: MutableIntState,
    query: MutableState<String>,
    filter: MutableState<String>,
    savedParticipant: MutableState<JSONObject?>,
    savedSequence: MutableIntState,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Keys listed here are never paired with a neighbour, so each of them always gets a line of
    // its own in the loop below.
    val fullWidthParticipantKeys = listOf("name", "address", "photoUploadId", "photoPath")
    // This is the display order for known keys. A rule whose key is not listed gets indexOf -1, so
    // it sorts ahead of every listed key.
    val participantOrder = listOf(
        "name", "address", "fatherName", "mobile", "gender", "age",
        "category", "participantCategory", "occupation", "handicappedStatus", "idType", "idNumber",
        "photoUploadId", "photoPath",
    )
    // A null editing value means a new participant is being added.
    Text(
        if (editing.value == null) "Add participant" else "Edit participant",
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        modifier = Modifier.bringIntoViewRequester(editorAnchor),
    )
    key(formKey.intValue) {
        // sortedBy is stable, so rules with equal indices keep their incoming order. For example,
        // keys age, name and remarks come out as remarks (-1), name (0), age (5).
        val orderedRules = rules.sortedBy { participantOrder.indexOf(it.optString("key")) }
        var i = 0
        // i advances by 2 after a pair and by 1 otherwise, so each rule is drawn exactly once. For
        // example, mobile, gender and age give a row holding mobile and gender, and then age alone
        // because it has no next rule.
        while (i < orderedRules.size) {
            val rule = orderedRules[i]
            val next = orderedRules.getOrNull(i + 1)
            // Two adjacent ordinary fields share a row; name, address and photo fields take a full line.
            if (rule.optString("key") !in fullWidthParticipantKeys && next != null && next.optString("key") !in fullWidthParticipantKeys) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Equal weights split the row width evenly between the two fields.
                    Column(Modifier.weight(1f)) {
                        ParticipantField(labels, options, picker, enabled, values, firstTextKey, editorFocus, photo, editing, rule)
                    }
                    Column(Modifier.weight(1f)) {
                        ParticipantField(labels, options, picker, enabled, values, firstTextKey, editorFocus, photo, editing, next)
                    }
                }
                i += 2
            } else {
                ParticipantField(labels, options, picker, enabled, values, firstTextKey, editorFocus, photo, editing, rule)
                i++
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        FieldButton(
            { saveParticipantClick(values, rules, save, focusManager, keyboard, editing, labels, photo, formKey, query, filter, savedParticipant, savedSequence, scope, busy, error) },
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
        ) { saveLabel() }
        // Reset depends only on busy, not on enabled, so it can be pressed whenever busy is false.
        FieldOutlinedButton(
            { resetParticipant(values, editing, photo, formKey) },
            enabled = !busy.value,
            shape = RoundedCornerShape(8.dp),
        ) { resetLabel() }
    }
}

// Copies the picked image (or video) into app storage; the descriptor's uploadId names it for the portal.
internal suspend fun accessionImage(activity: Activity, video: Boolean, uri: Uri): JSONObject =
    withContext(Dispatchers.IO) { FieldAttachmentStore(activity).import(uri, if (video) "Video" else "Photo", null) }

// A participant's photo by its upload id, when there is one.
@Composable
internal fun SmParticipantPhoto(activity: Activity, db: FieldDatabase, owner: String, photoUploadId: String) {
    if (photoUploadId.isNotBlank()) SmImage(activity, db, owner, photoUploadId, null, Modifier.size(72.dp), "Participant photo")
}

// The picture at path, from the given or stored copy or the portal; nothing shows while it loads or when it fails.
@Composable
internal fun SmImage(activity: Activity, db: FieldDatabase, owner: String, path: String, descriptor: JSONObject?, modifier: Modifier, contentDescription: String, full: Boolean = false) {
    var bitmap by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) { bitmap = runCatching { loadImage(activity, path, descriptor, db, owner, full) }.getOrNull() }
    bitmap?.let { Image(it, contentDescription, modifier) }
}
