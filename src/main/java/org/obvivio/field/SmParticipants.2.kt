/*
 * Builds a Compose screen that registers or edits participants through a form made from the
 * visible field rules, then lists participants with search and registration filters. The form's
 * state lives in `editing`, `values` and `photo`. Save copies the edited participant, overlays the
 * form values and photo id, and passes the result to `save`. The form then resets, and the saved
 * row is highlighted and scrolled into view. Edit on a row loads that participant into the form,
 * and Delete opens a confirmation that calls `action`, while `busy` disables inputs during any
 * upload, save or delete.
 */
package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

@Composable fun SmParticipants(activity:Activity,detail:JSONObject,people:List<JSONObject>,records:List<FieldRecord>,readOnly:Boolean,save:suspend(JSONObject,String,String)->Unit,action:suspend(RecordKind,JSONObject,String)->Unit,imageDb:FieldDatabase?=null,imageOwner:String="") {
    val classData=detail.optJSONObject("class")
    // The form id prefers a positive batchId, then the class's "id", then "classId", and is 0
    // without a class object. For example, batchId 0 with id 12 gives 12, because optInt returns 0
    // for a missing key and takeIf drops it.
    val formId=classData?.optInt("batchId")?.takeIf{it>0} ?: classData?.optInt("id",classData.optInt("classId")) ?: 0
    // Keyed on formId, so switching class drops the participant being edited, and the saver keeps
    // it across configuration changes.
    var editing by rememberSaveable(formId,stateSaver=smNullableJsonSaver){mutableStateOf<JSONObject?>(null)}
    // Field values by rule key, also keyed on formId and restored through smFieldsSaver.
    val values=rememberSaveable(formId,saver=smFieldsSaver){mutableStateMapOf<String,String>()}
    // The chosen photo starts over whenever another participant is opened in the form.
    var photo by rememberSaveable(editing,stateSaver=smNullableJsonSaver){mutableStateOf(editing?.optJSONObject("photo"))}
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
    fun registered(participant:JSONObject)=regs(participant).isNotEmpty()||records.any{it.kind==RecordKind.REGISTRATION&&it.identity==participant.optString("localId")}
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
                    val choices=options.optJSONArray(fieldKey)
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
                    photo?.let{participant.put("photoUploadId",it.optString("id"))}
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
                runCatching{action(RecordKind.PARTICIPANT,target,"Deleting participant...")}
                    .onFailure{error=it.message ?: "Delete failed."}
                busy=false
            }
        }){Text("Delete")}},dismissButton={TextButton({deletion=null}){Text("Cancel")}},title={Text("Delete participant?")},text={val name=target.optString("name").ifBlank{target.optString("participantId",target.optInt("id").toString())};val participantId=target.optString("participantId",target.optInt("id").toString());val mobile=target.optString("mobile").takeIf{it.isNotBlank()}?.let{" | $it"}.orEmpty();Text("Delete \"$name\" ($participantId$mobile) from local device and continue server sync if online?")})
    }
}
