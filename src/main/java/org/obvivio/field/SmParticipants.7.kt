/*
 * Shows a person's government-scheme registrations as a Compose form above a list, and turns each
 * user action into a call to the supplied suspend `action`. The user picks a scheme, enters an
 * enrolment number and can attach an image or PDF through the system document picker. Add sends a
 * SCHEME_ENTRY record carrying the attachment URI. Tapping a listed registration loads it into the
 * form, and Re-submit then sends an ACTIVITY record with "schemes_register". Delete asks for
 * confirmation first and then sends "schemes_delete_registration". All of these flows share
 * remembered state, and `busy` disables the inputs while any of their coroutines runs.
 */
package org.obvivio.field

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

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
            "Select Govt. scheme", schemeOptions, schemeId, enabled && !busy, required = true,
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
                        // Each branch assigns kind, f and attachment exactly once.
                        val kind: RecordKind
                        val f: JSONObject
                        val attachment: String
                        if (editing != null) {
                            // Edit an existing registration: re-dispatch the
                            // register action for the same scheme.
                            kind = RecordKind.ACTIVITY
                            // An edit re-sends the register action for the person and the chosen
                            // scheme. schemeId is always numeric here because it came from optInt
                            // values. number was already checked to be non-blank, so ifBlank never
                            // substitutes null.
                            f = JSONObject()
                                .put("action", "schemes_register")
                                .put("participantId", person.optLong("id"))
                                .put("schemeId", schemeId.toLong())
                                .put("enrolmentIdentifier", number.ifBlank { null })
                            // Edits never carry an attachment, even if a file was picked while
                            // editing.
                            attachment = ""
                        } else {
                            kind = RecordKind.SCHEME_ENTRY
                            // A new entry records the person's name as "first last", plus the
                            // scheme, the enrolment number, status NEW and an empty assignedTo.
                            f = JSONObject()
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
                                action(kind, f, attachment)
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
                        val f = JSONObject()
                            .put("action", "schemes_delete_registration")
                            .put("participantId", person.optLong("id"))
                            .put("id", id)
                        scope.launch {
                            busy = true
                            try {
                                action(RecordKind.ACTIVITY, f, "")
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
