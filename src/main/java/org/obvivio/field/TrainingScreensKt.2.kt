package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.json.JSONObject

@Composable
fun LocationScreen(
    gateway: ProgramGateway,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    initialDraft: FieldRecord?,
    onSaved: () -> Unit,
    message: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // This screen must be hosted directly in an Activity, or the cast throws.
    val activity = LocalContext.current as Activity
    var districts by remember { mutableStateOf(emptyList<Pair<Int, String>>()) }
    var locations by remember { mutableStateOf(emptyList<FieldRecord>()) }
    var locationPage by remember { mutableIntStateOf(0) }
    var venue by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var village by remember { mutableStateOf("") }
    var district by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var fix by remember { mutableStateOf<CaptureFix?>(null) }
    var photo by remember { mutableStateOf("") }
    val uncertain by remember { mutableStateOf(false) }
    var districtMenu by remember { mutableStateOf(false) }
    var draftId by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Runs a background operation while the screen is marked busy; failures are reported through message.
    fun runOperation(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                block()
            } catch (e: Exception) {
                message(e.message ?: e.toString())
            } finally {
                // Runs on failure as well, so the buttons are enabled again after an error.
                busy = false
            }
        }
    }

    // Created once and kept across recompositions, so every retake overwrites this same cache file
    // instead of adding a new one.
    val photoFile = remember { File(activity.cacheDir, "location-${System.currentTimeMillis()}.jpg") }
    // TakePicture writes into the URI it is given. The path is stored only on success, so a
    // cancelled retake keeps the earlier photo.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photo = photoFile.absolutePath
    }

    PageColumn {
        // Built only when a save runs, so it holds the field values at that moment. With no
        // district it sends id 0 and an empty name.
        fun payload(): JSONObject = JSONObject()
            .put("venueName", venue.trim())
            .put("districtId", district?.first ?: 0)
            .put("districtName", district?.second ?: "")
            .put("place", place.trim())
            .put("village", village.trim())
            .put("address", address.trim())
            .put("locationPhoto", photo)
            .put("uncertain", uncertain)
            .apply {
                // Without a GPS fix the four location keys are left out entirely rather than sent
                // as null.
                fix?.let {
                    put("latitude", it.latitude)
                    put("longitude", it.longitude)
                    put("accuracyMeters", it.accuracy)
                    put("capturedAt", it.capturedAt)
                }
            }

        Button(onClick = {
            runOperation {
                districts = gateway.districts()
                locations = db.records().locations(owner)
                // The list has just been replaced, so paging starts over from the first page.
                locationPage = 0
            }
        }, enabled = !busy) { Text("1. Load Saved Program Locations") }
        Button(onClick = {
            runOperation {
                // Without an initial draft this step does nothing and shows no message.
                if (initialDraft != null) {
                    resubmitLocation(activity, owner, initialDraft)
                    message("Program location submitted")
                    onSaved()
                }
            }
        }, enabled = !busy) { Text("2. Submit Saved Program Location") }
        Box {
            OutlinedButton(onClick = { districtMenu = true }, modifier = Modifier.fillMaxWidth()) {
                Text(district?.second ?: "Select district", Modifier.weight(1f))
                Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = districtMenu, onDismissRequest = { districtMenu = false }) {
                districts.forEach { item ->
                    DropdownMenuItem(text = { Text(item.second) }, onClick = {
                        if (district?.first != item.first) {
                            // Districts are compared by id, so picking the current district again
                            // keeps the fix, photo and text fields.
                            district = item
                            // Changing the district clears the captured location details.
                            fix = null; photo = ""; address = ""; place = ""; village = ""
                        }
                        districtMenu = false
                    })
                }
            }
        }
        LabeledField(venue, "Program location name (optional)") { venue = it }
        Button(onClick = {
            runOperation {
                fix = captureFix(activity)
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.MyLocation, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (fix == null) "3. Create Program Location" else "Recapture GPS")
        }
        if (fix != null) {
            SmCard {
                Text(venue, fontWeight = FontWeight.Bold)
                Text(district?.second ?: "", fontSize = 12.sp)
                // Coordinates are shown to five decimals and accuracy is truncated, e.g.
                // 12.3456789 and 4.9 m show as "12.34568" and "±4 m".
                Text("${"%.5f".format(fix!!.latitude)}, ${"%.5f".format(fix!!.longitude)} · ±${fix!!.accuracy.toInt()} m", fontSize = 12.sp)
            }
        }
        LabeledField(place, "Place") { place = it }
        LabeledField(village, "Village") { village = it }
        LabeledField(address, "Address / landmark") { address = it }
        OutlinedButton(onClick = {
            try {
                // The authority must match a FileProvider declared for this package. getUriForFile
                // throws when the cache path isn't configured, and that error is reported here.
                camera.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", photoFile))
            } catch (e: Exception) {
                message(e.message ?: "Camera unavailable")
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (photo.isBlank()) "Next: Capture program location photo" else "Retake venue photo")
        }
        Button(onClick = {
            runOperation {
                // draftId starts as null. The returned id is fed back in, so later saves on this
                // screen pass the same id.
                draftId = saveLocation(activity, db, owner, programme, draftId, payload())
                message("Program location saved")
                onSaved()
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Save Program Location") }
    }
}
