package org.obvivio.field

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

@Composable
public fun LocationScreen(
    activity: Activity,
    gateway: ProgramGateway,
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    onSaved: () -> Unit,
    message: (String) -> Unit,
    openDrafts: () -> Unit,
    initialDraft: FieldRecord? = null
) {
    var venue by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var village by remember { mutableStateOf("") }
    var districts by remember { mutableStateOf(emptyList<Pair<Int, String>>()) }
    var district by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var locations by remember { mutableStateOf(emptyList<JSONObject>()) }
    var fix by remember { mutableStateOf<CaptureFix?>(null) }
    var photo by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var uncertain by remember { mutableStateOf(false) }
    var districtMenu by remember { mutableStateOf(false) }
    var locationPage by remember { mutableIntStateOf(0) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Re-created when the owner or the opened draft changes, so a new screen never inherits the
    // previous draft's id.
    var draftId by remember(owner, initialDraft?.id) { mutableStateOf(initialDraft?.id) }
    val scope = rememberCoroutineScope()
    // Per-owner camera file, named by a hash of the owner rather than the owner itself
    val captureFile = remember(owner) {
        // The first 12 bytes of the digest give a 24-character hex name.
        val owner64 = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
        val captureRoot = File(activity.cacheDir, "camera").also(File::mkdirs)
        File(captureRoot, "location-$owner64.jpg")
    }
    suspend fun refresh() = refreshTraining(
        gateway,
        db,
        owner,
        { districts = it },
        { locations = it },
        { allPairs ->
            val last = ((allPairs.size - 1).coerceAtLeast(0) / TerritoryPageSize)
            // Keeps the current page in range after the list shrinks, for example after a delete.
            locationPage = locationPage.coerceIn(0, last)
        }
    )

    // Writes a snapshot of every editor field into the draft slot for this owner and programme.
    // districtId 0 stands for no district; the GPS keys are omitted without a fix, and recordId
    // only once the draft is linked to a saved record.
    suspend fun persistEditor() {
        val saved = JSONObject()
            .put("venueName", venue)
            .put("address", address)
            .put("place", place)
            .put("village", village)
            .put("locationPhoto", photo)
            .put("uncertain", uncertain)
            .put("districtId", district?.first ?: 0)
            .put("districtName", district?.second.orEmpty()).apply {
                fix?.let {
                    put("latitude", it.latitude).put("longitude", it.longitude)
                        .put("accuracyMeters", it.accuracyMeters.toDouble())
                        .put("capturedAt", it.capturedAtUtc)
                }
                draftId?.let { put("recordId", it) }
            }
        withContext(Dispatchers.IO) {
            db.replaceLocationDraft(owner, programme, saved)
        }
    }

    // The first save creates a record and remembers its id; later saves update that record, so
    // saving repeatedly never makes duplicates.
    fun store(saved: JSONObject): String =
        (if (draftId == null) db.saveLocation(owner, programme, saved)
        else db.updateLocation(owner, requireNotNull(draftId), saved)).apply { draftId = this }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (!success || !captureFile.exists()) {
            // A cancelled capture can leave a partial image behind; removing it keeps the startup
            // restore from attaching it later as the venue photo.
            if (!success && captureFile.length() > 0) captureFile.delete()
            message(if (success) "No photo was returned. Try capture again." else "Photo capture was cancelled.")
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            busy = true
            runCatching {
                withContext(Dispatchers.IO) { prepareLocationPhotoData(captureFile) }
            }.onSuccess {
                photo = it
                message("Photo added to this venue draft.")
            }.onFailure { error ->
                if (error is CancellationException) throw error
                message("The photo could not be prepared: ${error.message}")
            }
            // Deleted on success and failure alike, so the next start does not re-import this
            // capture.
            captureFile.delete()
            busy = false
        }
    }
    rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }
    LaunchedEffect(owner, initialDraft?.id) {
        try {
            val saved = withContext(Dispatchers.IO) {
                if (initialDraft == null) {
                    db.locationDraft(owner, programme)
                } else {
                    TrainingDraftCodec.location(
                        File(activity.filesDir, "field-media"),
                        initialDraft.payloadJson
                    )?.also {
                        // A decoded saved record is copied into the draft slot so autosave
                        // continues from it; if decoding yields null nothing is written and the
                        // fields stay empty.
                        db.replaceLocationDraft(owner, programme, it)
                    }
                }
            }
            if (saved != null) {
                venue = saved.optString("venueName")
                address = saved.optString("address")
                place = saved.optString("place")
                village = saved.optString("village")
                photo = saved.optString("locationPhoto")
                uncertain = saved.optBoolean("uncertain")
                // A blank recordId becomes null so the next save creates a new record instead of
                // updating one.
                draftId = saved.optString("recordId").takeIf(String::isNotBlank)
                // Because 0 is written for "no district", only a positive id restores a selection.
                if (saved.optInt("districtId") > 0) {
                    district = saved.getInt("districtId") to saved.optString("districtName")
                }
                // capturedAt is stored either as epoch millis or as an ISO-8601 instant
                val capturedAt = (saved.opt("capturedAt") as? Number)?.toLong()
                    ?: runCatching { Instant.parse(saved.optString("capturedAt")).toEpochMilli() }.getOrNull()
                // A fix is rebuilt only when a time and both coordinates are present. A missing
                // accuracy falls back to 9999 m instead of a value that would look precise.
                if (capturedAt != null && saved.has("latitude") && saved.has("longitude")) {
                    fix = CaptureFix(
                        saved.getDouble("latitude"),
                        saved.getDouble("longitude"),
                        saved.optDouble("accuracyMeters", 9999.0).toFloat(),
                        capturedAt
                    )
                }
            }
            // A non-empty capture file still present at start means a camera round trip never
            // reached the result callback, for example because the activity was recreated. The
            // image is attached to the draft and the file removed so it is not imported twice.
            if (captureFile.exists() && captureFile.length() > 0) {
                photo = withContext(Dispatchers.IO) { preparePhotoData(captureFile) }
                captureFile.delete()
            }
            // Autosave is gated on this flag, so the blank initial state cannot overwrite the
            // stored draft before restore finishes. If restoring throws, the flag stays false and
            // edits in this session are not autosaved.
            loaded = true
        } catch (e: Exception) {
            message("The venue draft could not be restored: ${e.message}")
        }
        // Kept in a separate try so that being offline does not stop the local draft from being
        // restored.
        try {
            refresh()
        } catch (e: Exception) {
            message(e.message ?: "Connect to load allotted districts.")
        }
    }
    // Every keyed change restarts this effect and cancels the pending one, so the 300 ms delay
    // works as a debounce: only the state after the last edit within that window is written.
    LaunchedEffect(loaded, venue, address, place, village, photo, district, uncertain, draftId, fix) {
        if (!loaded) return@LaunchedEffect
        delay(300)
        try {
            persistEditor()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message("The current venue edits could not be saved: ${e.message}")
        }
    }
    PageColumn(true) {
        // A new entry goes back to the drafts list; an edited draft leaves through onSaved.
        BackHandler { if (initialDraft == null) openDrafts() else onSaved() }
        RemoteHeader(
            programme,
            if (initialDraft == null) "Venue Drafts" else "Edit Venue Draft",
            "Capture, review and save the site",
            if (initialDraft == null) openDrafts else onSaved
        )
        InfoCard(
            "Capture venue details",
            "Enter site details, capture GPS/photo evidence where available, then save locally for checks and upload."
        )
        InfoCard(
            androidx.compose.ui.text.buildAnnotatedString {
                append("New location draft")
                append("  ")
                withStyle(androidx.compose.ui.text.SpanStyle(color = RemoteColours.Brand)) {
                    // Shows step 1 of 2 until a GPS fix exists, then 2 of 2.
                    append(questionProgressText(if (fix == null) 1 else 2, 2))
                }
            },
            "Mild warnings appear here only. Uncaptured evidence is confirmed when saved to drafts."
        )
        if (districts.isEmpty()) {
            InfoCard(
                "No assigned districts cached",
                "Connect once and refresh this form. Only allotted location targets are shown for the selected programme."
            )
        } else {
            DropdownField(
                "Allotted district",
                equalityDistrictLabel(district),
                district?.second.orEmpty(),
                "Choose district",
                hasValue = district != null,
                progressIndex = if (district == null) 3 else null,
                progressTotal = if (district == null) 9 else null,
                expanded = districtMenu,
                onToggle = { districtMenu = !districtMenu },
                onDismiss = { districtMenu = false }
            ) {
                districts.forEach { item ->
                    DropdownMenuItem(
                        { Text(equalityDistrictLabel(item), fontWeight = FontWeight.Bold) },
                        { district = item; districtMenu = false }
                    )
                }
            }
        }
        val remaining = locations.drop(locationPage * TerritoryPageSize).take(TerritoryPageSize)
        if (locations.isNotEmpty()) {
            Text("Drafts and submitted locations", fontWeight = FontWeight.Black)
            remaining.forEach { item ->
                val recordId = item.optString("recordId")
                // A row counts as pending until its record is accepted and its photo upload is
                // either absent or accepted.
                val pending = item.optString("syncStatus") != FieldRecord.STATUS_ACCEPTED ||
                    item.optString("photoUpload").let {
                        it != EqualityRecord.MEDIA_NONE && it != EqualityRecord.MEDIA_ACCEPTED
                    }
                LocalRecordRow(
                    item.optString("participantId").ifBlank { item.optString("venueName") },
                    equalityDistrictLabel(item),
                    item.optString("syncStatus"),
                    item.optString("locationPhotoPath").isNotBlank(),
                    false,
                    pending,
                    onEdit = { if (pending) openDrafts() },
                    onDelete = if (recordId.startsWith("local-")) {
                        { deleting = item }
                    } else null
                ) { openDrafts() }
            }
            TerritoryPageFooter(locations.size, locationPage, { locationPage = it })
        }
        ReferenceNumberPreview(
            "Venue reference number",
            location = venue,
            district = if (district == null) "" else equalityDistrictCode(district)
        )
        FormField(
            venue,
            { venue = it },
            "Venue name / site name",
            Modifier.fillMaxWidth(),
            progressIndex = if (venue.isBlank()) 4 else null,
            progressTotal = if (venue.isBlank()) 9 else null
        )
        FormField(
            place,
            { place = it },
            "Place",
            Modifier.fillMaxWidth(),
            progressIndex = if (place.isBlank()) 5 else null,
            progressTotal = if (place.isBlank()) 9 else null
        )
        FormField(
            address,
            { address = it },
            "Address / locality",
            Modifier.fillMaxWidth(),
            progressIndex = if (address.isBlank()) 6 else null,
            progressTotal = if (address.isBlank()) 9 else null,
            singleLine = false,
            minLines = 2
        )
        FormField(
            village,
            { village = it },
            "Village / camp / area",
            Modifier.fillMaxWidth(),
            progressIndex = if (village.isBlank()) 7 else null,
            progressTotal = if (village.isBlank()) 9 else null
        )
        Text(
            "Device evidence capture",
            color = RemoteColours.Brand,
            fontWeight = FontWeight.Black
        )
        SuccessOutlinedButton(Modifier.fillMaxWidth(), activity.canCapture(), busy, {
            scope.launch {
                busy = true
                runCatching {
                    // The GPS fix is taken before the camera opens and is kept even if the photo
                    // is later cancelled.
                    fix = equalityCaptureFix(activity)
                    // Any earlier image is removed first so a failed capture cannot leave a
                    // previous photo to be picked up.
                    captureFile.delete()
                    camera.launch(captureFile.uri(activity))
                }.onFailure { message(it.message ?: "Unable to capture location.") }
                // camera.launch returns at once, so busy only covers the GPS fix; the camera
                // callback sets busy again while the photo is prepared.
                busy = false
            }
        }) { Text(if (busy) "Capturing..." else "Capture GPS + photo", fontWeight = FontWeight.Black) }
        fix?.let {
            Text(
                "Captured ${it.capturedAtUtc.toString()} UTC; accuracy ${it.accuracyMeters.toInt()} m.",
                color = if (equalityLocationNeedsReview(it.accuracyMeters) || equalityDistrictBoundarySuspect(it, district?.first ?: 0)) {
                    MaterialTheme.colorScheme.onErrorContainer
                } else {
                    RemoteColours.Brand
                }
            )
            if (equalityLocationNeedsReview(it.accuracyMeters)) {
                Text(
                    "Accuracy is above ${EqualityApiContract.MAX_ACCURACY_METERS} m. The venue can be saved locally, but submission is blocked until indoor recapture, review or home correction is recorded.",
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
            if (equalityDistrictBoundarySuspect(it, district?.first ?: 0)) {
                Text(
                    "For testing aid, captured GPS is outside the device-local district boundary envelope. Submission is blocked until the venue, accuracy or district is corrected.",
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }
        if (photo.isNotBlank()) {
            Text(
                "Location photograph attached and will upload privately by signed-in Northwind username.",
                color = RemoteColours.Brand
            )
        }
        FormSwitch(
            uncertain,
            { uncertain = it },
            "Approximate or uncertain location",
            "Use only when the field team genuinely lacks sufficient evidence."
        )
        PrimaryButton(Modifier.fillMaxWidth(), true, { openDrafts() }) {
            Text("Open existing drafts", fontWeight = FontWeight.Bold)
        }
        PrimaryButton(
            Modifier.fillMaxWidth(),
            venue.isNotBlank() && address.isNotBlank() && place.isNotBlank() &&
                village.isNotBlank() && district != null &&
                equalityLocationSubmissionReady(fix, district?.first ?: 0),
            {
                runCatching {
                    // The fields are checked again here because the button's enabled state is only
                    // a UI guard.
                    if (venue.isBlank() || address.isBlank() || place.isBlank() || village.isBlank()) {
                        error("Venue, address, place and village/camp/area are required.")
                    }
                    val selectedDistrict = requireNotNull(district) { "Select a district." }
                    val selectedFix = requireNotNull(fix)
                    if (equalityDistrictBoundarySuspect(selectedFix, selectedDistrict.first)) {
                        error(
                            "The device-local GPS district envelope does not match the selected district. " +
                                "Verify the venue, accuracy and district before saving or submitting."
                        )
                    }
                    // The first number feeds the programme reference and the second the unique
                    // reference.
                    val numbers = db.nextNumbers(owner, programme.code)
                    val saved = store(
                        JSONObject()
                            .put("venueName", venue)
                            .put("address", address)
                            .put("place", place)
                            .put("village", village)
                            .put("districtId", selectedDistrict.first)
                            .put("districtName", selectedDistrict.second)
                            .put("latitude", selectedFix.latitude)
                            .put("longitude", selectedFix.longitude)
                            .put("accuracyMeters", selectedFix.accuracyMeters.toDouble())
                            .put("capturedAt", selectedFix.capturedAtUtc)
                            .put(
                                "programmeReferenceNumber",
                                equalityReferenceNumber(selectedDistrict.second, selectedFix.capturedAtUtc, numbers.first)
                            )
                            .put("uniqueReferenceNumber", equalityReferenceNumber(selectedDistrict.second, selectedFix.capturedAtUtc, numbers.second))
                            .put("uncertain", uncertain)
                            .put("locationPhoto", photo)
                    )
                    onSaved()
                    message(
                        if (equalityDistrictBoundarySuspect(selectedFix, selectedDistrict.first)) {
                            "Venue draft $saved is saved locally, but submission stays blocked for captured GPS/district testing aid verification."
                        } else if (equalityLocationNeedsReview(selectedFix.accuracyMeters)) {
                            "Venue draft $saved is saved locally, but submission stays blocked until GPS accuracy review is completed."
                        } else {
                            "Venue $saved is marked ready to submit."
                        }
                    )
                }.onFailure { message(it.message ?: "Unable to save venue.") }
            }
        ) { Text("Save venue as ready to submit", fontWeight = FontWeight.Bold) }
        // draftId is not reset, so a save after clearing still updates the same record, and the
        // autosave writes the cleared fields into the draft slot.
        SecondaryButton(Modifier.fillMaxWidth(), true, {
            venue = ""
            address = ""
            place = ""
            village = ""
            district = null
            fix = null
            photo = ""
            uncertain = false
            message("Location capture fields cleared.")
        }) { Text("Clear capture fields", fontWeight = FontWeight.Bold) }
    }
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete location from list?") },
            text = {
                Text(
                    "This local-only venue draft (${item.optString("recordId").removePrefix("local-")}) will be removed from this device list. No submitted, retained, deletion-requested or deleted-by-sync server area is cleared by this action."
                )
            },
            confirmButton = {
                Button(
                    {
                        // The id is read before the dialog state is cleared, because clearing it
                        // removes the item from this composition.
                        val recordId = item.optString("recordId")
                        deleting = null
                        scope.launch {
                            busy = true
                            runCatching {
                                activity.deleteLocalLocationThenRefresh(
                                    db,
                                    owner,
                                    recordId,
                                    programme,
                                    gateway
                                )
                            }.onSuccess {
                                message(
                                    "The local-only venue draft has been removed from this device list. Synced venue fields are reloaded from the server; other data remains only in the normal server retention and restoration record."
                                )
                            }.onFailure {
                                // On failure the list is reloaded so it matches what the device
                                // actually still holds.
                                refresh()
                                message("The local location draft could not be deleted: ${it.message}")
                            }
                            busy = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) { Text("Delete locally") }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("Cancel") } }
        )
    }
}
