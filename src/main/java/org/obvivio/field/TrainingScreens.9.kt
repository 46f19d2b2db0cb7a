package org.obvivio.field

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.json.JSONObject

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
    val activity = LocalContext.current as Activity
    val draftId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val districts = remember { mutableStateOf(emptyList<String>()) }
    val locations = remember { mutableStateOf(emptyList<JSONObject>()) }
    val loaded = remember { mutableStateOf(false) }
    val districtMenu = remember { mutableStateOf(false) }
    val district = remember { mutableStateOf<String?>(null) }
    val venue = remember { mutableStateOf("") }
    val fix = remember { mutableStateOf<String?>(null) }
    val place = remember { mutableStateOf("") }
    val village = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf("") }
    val locationPage = remember { mutableIntStateOf(0) }
    var uncertain by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    val file = cameraPhotoFile(activity)

    // Runs one background action at a time, showing progress and reporting failures.
    fun runOperation(action: suspend () -> Unit) {
        scope.launch {
            // busy disables the action buttons while this runs, and finally clears it whether the
            // action succeeds or throws.
            busy.value = true
            try {
                action()
            } catch (e: Exception) {
                // Exceptions without a message still produce a visible notice.
                message(e.message ?: "Operation failed.")
            } finally {
                busy.value = false
            }
        }
    }

    // The callback's flag is true only when the camera reported success, so a cancelled capture
    // keeps the previous photo.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) runOperation {
            // The captured file is compressed in the background. The result replaces any earlier
            // photo, and the preview below decodes it.
            photo.value = compressCapturedPhoto(file, 1024)
            message("Venue photo captured.")
        }
    }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    PageColumn {
        val onLoad = remember(scope, message, gateway, db, owner) { {
            runOperation {
                val master = gateway.downloadLocationMaster(owner)
                // The master is stored before the screen state changes. If saving throws, the
                // previous lists stay on screen.
                db.saveLocationMaster(owner, master)
                districts.value = master.districts
                locations.value = master.locations
                // Reset paging so the index cannot point past the end of a shorter downloaded
                // list.
                locationPage.intValue = 0
                message("Downloaded allotted districts and saved venues for offline use.")
            }
        } }

        val onPageForward = remember { { locationPage.intValue += 1; Unit } }

        val onPageBack = remember { { locationPage.intValue -= 1; Unit } }

        val onDistrictToggle = remember { { districtMenu.value = true } }

        val onDistrictDismiss = remember { { districtMenu.value = false } }

        val onVenueChanged = remember { { given: String -> venue.value = given } }

        val onPlaceChanged = remember { { given: String -> place.value = given } }

        val onVillageChanged = remember { { given: String -> village.value = given } }

        val onAddressChanged = remember { { given: String -> address.value = given } }

        // The first save creates a draft and keeps its id, and later saves update that same draft.
        // A failed update surfaces through check's message in runOperation.
        val onSave = remember(scope, message, activity, db, owner, programme, draftId, onSaved) { {
            runOperation {
                // JSONObject.put with a null value removes the key, so an unset district or fix is
                // left out of the draft rather than stored as null.
                val values = JSONObject().put("district", district.value).put("venue", venue.value).put("address", address.value).put("place", place.value).put("village", village.value).put("fix", fix.value).put("photo", photo.value)
                val id = draftId.value
                if (id == null) {
                    draftId.value = db.saveFieldDraft(owner, programme, values)
                } else {
                    check(db.updateFieldRecord(owner, id, programme, values)) { "The location draft could not be updated." }
                }
                check(!uncertain) { "Verify the saved location against server records before saving again." }
                // The message reflects connectivity at the moment of saving. In both cases the
                // location stays a draft.
                message(if (isOnline(activity)) "Location saved; submit the draft to upload it." else "Location saved as a reviewable offline draft.")
                onSaved()
            }
        } }

        val onSubmit = remember(scope, message, draftId, db, owner, programme, onSaved) { {
            runOperation {
                val id = draftId.value
                // Submitting works only on a draft that was saved here first. It rewrites that
                // draft with the current field values.
                check(id != null) { "Save the location into Saved drafts before submitting." }
                check(!uncertain) { "Verify the saved location against server records before submitting again." }
                val values = JSONObject().put("district", district.value).put("venue", venue.value).put("address", address.value).put("place", place.value).put("village", village.value).put("fix", fix.value).put("photo", photo.value)
                check(db.updateFieldRecord(owner, id, programme, values)) { "The location draft could not be updated." }
                message("Location draft queued for submission.")
                onSaved()
            }
        } }

        SmSectionHeader("Program Locations", Icons.Outlined.LocationOn)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = openDrafts) { Text("Saved drafts") }
            TextButton(onClick = onLoad, enabled = !busy.value) { Text("Load master") }
        }
        if (initialDraft != null) {
            val onDraftAction = remember(scope, message, activity, owner, initialDraft, onSaved) { {
                runOperation {
                    // Resuming an old draft needs a connection. Offline, check fails and its text
                    // is shown as the message.
                    check(isOnline(activity)) { "Verify old location drafts online before taking a new program location." }
                    resumeFieldDraft(activity, owner, initialDraft)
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
                // Choosing a district clears the fix, photo and address fields, so details
                // detected for another district never carry over. The venue name is kept.
                districts.value.forEach { entry -> DropdownMenuItem(text = { Text(entry) }, onClick = { district.value = entry; fix.value = null; photo.value = ""; place.value = ""; village.value = ""; address.value = ""; districtMenu.value = false }) }
            }
        }
        Text("2. Enter venue name", fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = venue.value,
            onValueChange = onVenueChanged,
            modifier = Modifier.fillMaxWidth(),
            enabled = district.value != null && !busy.value,
            label = { Text("Program venue") },
            placeholder = { Text("Exact venue name") },
            singleLine = true
        )
        // Address detection needs a chosen district and a non-blank venue name.
        val canFix = !busy.value && district.value != null && venue.value.isNotBlank()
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
        // The address fields and photo controls appear only once a fix exists, so they are filled
        // from detection before being edited.
        if (fix.value != null) {
            SmCard(color = Color(0xFFEAF0F8)) {
                Text(venue.value, fontWeight = FontWeight.Bold)
                Text(district.value.orEmpty(), fontSize = 12.sp)
                Text(fix.value.orEmpty(), fontSize = 12.sp)
            }
            Text("Confirm the address detected at the venue. Complete missing fields when offline.", color = Teal, fontSize = 12.sp)
            OutlinedTextField(value = place.value, onValueChange = onPlaceChanged, modifier = Modifier.fillMaxWidth(), label = { Text("Place") })
            OutlinedTextField(value = village.value, onValueChange = onVillageChanged, modifier = Modifier.fillMaxWidth(), label = { Text("Village or division") })
            OutlinedTextField(value = address.value, onValueChange = onAddressChanged, modifier = Modifier.fillMaxWidth(), label = { Text("Full address") })
            val onCapture = remember(camera, activity, file, message) { {
                runCatching {
                    // The authority must match the FileProvider declared for this package.
                    // runCatching turns a missing camera app or an unshared file path into a
                    // message instead of a crash.
                    camera.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file))
                }.onFailure { message(it.message ?: "Camera is unavailable.") }
                // Ending in Unit gives the lambda the () -> Unit type that onClick expects.
                Unit
            } }
            OutlinedButton(onClick = onCapture, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) {
                Text(if (photo.value.isBlank()) "Capture venue photo" else "Retake venue photo")
            }
            // The photo is held as a data URI; only the Base64 part after the comma is decoded.
            val preview = remember(photo.value) {
                runCatching {
                    // An empty or malformed photo value decodes to nothing or fails, so the
                    // preview is simply absent rather than an error.
                    val bytes = Base64.decode(photo.value.substringAfter(','), Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }.getOrNull()
            }
            preview?.let { Image(bitmap = it, contentDescription = "Captured venue", modifier = Modifier.fillMaxWidth().height(110.dp)) }
        }
        // Saving needs a detected fix and a captured photo, besides an idle screen with no pending
        // verification.
        val canSave = loaded.value && !busy.value && !uncertain && fix.value != null && photo.value.isNotBlank()
        Button(onClick = onSave, modifier = Modifier.fillMaxWidth(), enabled = canSave, colors = ButtonDefaults.buttonColors(containerColor = SmBlue)) { Text("Save location as draft") }
        if (uncertain) Notice("A previous legacy submission needs verification. Check the server location list before submitting this draft again.")
        val canSubmit = loaded.value && !busy.value
        OutlinedButton(onClick = onSubmit, modifier = Modifier.fillMaxWidth(), enabled = canSubmit) { Text("Submit selected draft") }
        Text("My program locations", fontWeight = FontWeight.Bold)
        if (values.isEmpty()) Text("No saved locations downloaded. New offline locations appear in Saved drafts until synced.", fontSize = 12.sp)
        // Five rows per page. For example, page 2 shows rows 10 to 14, and a page past the end
        // shows nothing.
        values.drop(locationPage.intValue * 5).take(5).forEach { row ->
            SmCard(color = Color(if (row.optBoolean("used")) 0xFFEAF0F8 else 0xFFFFF4DF)) {
                Text(
                    text = "${row.optString("admin_district")} - ${row.optString("program_venue")}",
                    fontWeight = FontWeight.Bold
                )
                Text(row.optString("address"), fontSize = 12.sp)
                if (row.optBoolean("sync_failed")) {
                    Text(
                        text = "A previous submission did not verify. Check server records before submitting again.",
                        color = Color(0xFFC62828),
                        fontWeight = FontWeight.Bold
                    )
                }
                TextButton(
                    onClick = { deleting = row },
                    enabled = !row.optBoolean("used") && isOnline(activity) && !busy.value && deleting == null
                ) { Text("Verify and delete") }
            }
        }
        // The pager is shown only when the list has more than one page of five.
        if (values.size > 5) Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            TextButton(onClick = onPageBack, enabled = locationPage.intValue > 0) { Text("Previous") }
            Text("Page ${locationPage.intValue + 1}")
            // Next stays enabled while another page exists. With 12 rows, page indexes 0 and 1
            // allow Next (5 < 12, 10 < 12) but page 2 does not (15 ≥ 12).
            TextButton(onClick = onPageForward, enabled = (locationPage.intValue + 1) * 5 < values.size) { Text("Next") }
        }
        if (!isOnline(activity)) Text("Location deletion requires an online unused-status check.", color = Teal, fontSize = 12.sp)
    }
}
