package org.obvivio.field

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

@Composable
fun LocationScreen(db: FieldDatabase, owner: String, onNext: () -> Unit, modifier: Modifier) {
    var venue by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var place by rememberSaveable { mutableStateOf("") }
    var village by rememberSaveable { mutableStateOf("") }
    var photo by rememberSaveable { mutableStateOf("") }
    // These use remember, not rememberSaveable, so district, fix and the loaded flag reset when
    // the activity is recreated, while the text fields and draftId survive.
    var district by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var districts by remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    var fix by remember { mutableStateOf<CaptureFix?>(null) }
    var uncertain by rememberSaveable { mutableStateOf(false) }
    var draftId by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var districtMenu by remember { mutableStateOf(false) }
    var locationPage by remember { mutableIntStateOf(0) }
    val notice = remember { mutableStateOf("") }
    val message: (String) -> Unit = { notice.value = it }
    val permissions = remember { mutableStateOf(listOf<String>()) }
    var locations by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Random hex id for a location record that has not been saved yet.
    val newRecordId = {
        ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
    // Stores the current editor contents as the location-editor draft.
    suspend fun persistEditor() {
        // An unset district is stored as id 0 with an empty name, and a missing draft id as "".
        val draft = JSONObject().put("venueName", venue).put("address", address)
            .put("place", place).put("village", village).put("locationPhoto", photo)
            .put("districtId", district?.first ?: 0).put("districtName", district?.second ?: "")
            .put("uncertain", uncertain).put("recordId", draftId ?: "").apply {
                // Local copy so the delegated state can be smart-cast; coordinates are added only
                // when a fix exists.
                val stored = fix
                if (stored != null) put("latitude", stored.latitude).put("longitude", stored.longitude)
                    .put("accuracyMeters", stored.accuracy).put("capturedAt", stored.capturedAt)
            }
        withContext(Dispatchers.IO) {
            db.snapshot(owner, "location-editor", draft.toString())
        }
    }
    // Runs the block while marking the screen busy; failures are reported as messages.
    fun runOperation(scope: CoroutineScope, block: suspend () -> Unit) {
        // busy is cleared in finally, so the button re-enables after failures as well.
        scope.launch {
            busy = true
            try {
                block()
            } catch (e: Exception) {
                // Fallback text for exceptions that carry no message.
                message(e.message ?: "Could not complete the operation.")
            } finally {
                busy = false
            }
        }
    }
    fun refreshLocations() {
        runOperation(scope) {
            locations = withContext(Dispatchers.IO) { db.locations(owner) }
        }
    }
    fun track(id: String) {
        context.startForegroundService(
            Intent(context, LocationTrackingService::class.java).putExtra(
                "recordId",
                id
            )
        )
    }
    val permissionLauncher =
        rememberLauncherForActivityResult<Array<String>, Map<String, Boolean>>(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            try {
                // Both must be granted; a key missing from the result map counts as denied.
                if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true &&
                    result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                ) {
                    // Below API 29 there is no separate background permission, so fine and coarse
                    // are enough. Tracking then starts with an empty record id.
                    if (Build.VERSION.SDK_INT < 29 || result[Manifest.permission.ACCESS_BACKGROUND_LOCATION] == true)
                        track("")
                    else message(
                        "Background location is required during movement. In Settings choose Allow all the time, then start capture again."
                    )
                } else message("Location permission was not granted.")
            } catch (e: Exception) {
                message("Permission prompt failed: ${e.message}")
            }
        }
    val fieldPermissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    fun requestMissing(native: Boolean) {
        // Clearing the notice first hides the permission blocker until a new message arrives.
        message(""); permissions.value =
            (if (native) fieldPermissions else LOCATION_PERMISSIONS).filter {
                // True when the permission is currently denied, or when the check throws, so the
                // filter keeps only permissions still to be asked for.
                val granted = try {
                    androidx.core.content.ContextCompat.checkSelfPermission(
                        context, it
                    ) == android.content.pm.PackageManager.PERMISSION_DENIED
                } catch (_: IllegalStateException) {
                    true
                }
                // For the native list a permission is kept only when the SDK is below 28,
                // PREVIOUS_SDK_INT is above LOLLIPOP, or no "requested-" flag is stored for it;
                // for the other list every denied permission is kept.
                val requestable = !native || try {
                    android.os.Build.VERSION.SDK_INT < 28 || android.os.Build.VERSION.PREVIOUS_SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP || !context.getSharedPreferences(
                        "field-permissions", Context.MODE_PRIVATE
                    ).getBoolean("requested-$it", false)
                } catch (_: IllegalStateException) {
                    true
                }
                granted.also {
                    if (native && it) try {
                        context.getSharedPreferences(
                            "field-permissions", Context.MODE_PRIVATE
                        ).edit().putBoolean("requested-$it", true).apply()
                    } catch (_: IllegalStateException) {
                    }
                } && requestable
            }.toList()
        // An empty list skips the system prompt and is reported as already allowed.
        if (permissions.value.isNotEmpty()) permissionLauncher.launch(permissions.value.toTypedArray())
        else message("location permission is already allowed")
    }
    val captureDraft = {
        runOperation(scope) {
            // Throws IllegalStateException, which runOperation turns into the message, so nothing
            // is saved without a fix.
            val current = fix ?: error("Capture GPS before saving")
            if (namedLocation(venue, address, place)) {
                // With no district the record is marked uncertain and stored with code 0 and an
                // empty name.
                val erroneous = district; if (erroneous == null) {
                    uncertain = true; message(
                    "Unknown district and incomplete address saved with estimate and GPS.")
                } else {
                    message("GPS location saved with district.")
                }
                // localityEstimate prefers village over place. recordId reuses draftId, so saving
                // again targets the same record.
                val id = withContext(Dispatchers.IO) {
                    db.captureLocation(
                        owner, current, districtCode = erroneous?.first ?: 0,
                        districtName = erroneous?.second.orEmpty(),
                        localityEstimate = listOf(village, place).firstOrNull { it.isNotBlank() }
                            .orEmpty(), uncertain = uncertain, areaMeters = 30, recordId = draftId ?: newRecordId(),
                            venueName = venue, address = address, place = place,
                            village = village, photo = photo,
                    )
                }
                // Kept so that later saves and the mission update use the id returned by the
                // database.
                draftId = id
                withContext(Dispatchers.IO) {
                    db.updateMission(
                        owner,
                        id,
                        venue,
                        address,
                        place,
                        village,
                        photo
                    )
                }
                // Tracking starts for the saved id before the editor draft is cleared and the list
                // reloaded.
                track(id); DraftStore(context).clear(
                    owner,
                    "location-editor"
                ); refreshLocations()
            } else message(
                "Unknown district and incomplete address saved with estimate and GPS.")
        }
    }
    // Keyed on owner, so the reference data and location list reload when the owner changes.
    LaunchedEffect(owner) {
        runOperation(scope) {
            val lookups =
                withContext(Dispatchers.IO) { db.referenceData(owner, "kathmandu-districts") }
            // Expects a "districts" array of objects with an int "id" and a string "name"; a
            // missing key throws and is reported as a message.
            districts = lookups.getJSONArray("districts").let { array ->
                List(array.length()) {
                    val item = array.getJSONObject(it); item.getInt("id") to item.getString("name")
                }
            }
            refreshLocations()
            loaded = true
        }
    }
    // Keyed on fix?.capturedAt rather than fix, so a new fix with the same capture time does not
    // restart the snapshot.
    LaunchedEffect(venue, address, place, village, photo, district, uncertain, fix?.capturedAt) {
        // No snapshot is written until districts and locations have loaded once, and never if that
        // load fails.
        if (!loaded) return@LaunchedEffect
        // An all-empty editor is never snapshotted, so the stored draft is not replaced with a
        // blank one.
        if (listOf(venue, address, place, village, photo).any { it.isNotBlank() } ||
            district != null || fix != null
        ) persistEditor()
    }
    Column(modifier = modifier.debugLayout("LocationScreen")) {
        OutlinedTextField(
            venue,
            { venue = it },
            label = { Text("Venue name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            address,
            { address = it },
            label = { Text("Address") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            place,
            { place = it },
            label = { Text("Place") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            village,
            { village = it },
            label = { Text("Gaun / village") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            district?.second.orEmpty(), {}, readOnly = true,
            label = { Text("District") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                TextButton(onClick = { districtMenu = !districtMenu }) {
                    Text("Choose")
                }
            },
        )
        DropdownMenu(districtMenu, { districtMenu = false }) {
            districts.forEach {
                DropdownMenuItem(
                    text = { Text(it.second) },
                    onClick = { district = it; districtMenu = false })
            }
        }
        Button(
            onClick = {
                try {
                    // captureDraft runs straight away and does not wait for the permission result.
                    requestMissing(Build.VERSION.SDK_INT >= 31); captureDraft()
                } catch (e: Exception) {
                    message("Landing failed: ${e.message}")
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (fix == null) "Capture GPS & estimate" else "Save evidence")
        }
        Text(
            fix?.let { "GPS ${"%.5f".format(it.latitude)}, ${"%.5f".format(it.longitude)} ±${it.accuracy.round(0)}m" }
                ?: "GPS not captured",
            color = MaterialTheme.colorScheme.primary
        )
        // Any non-blank notice shows the blocker, including success messages.
        if (notice.value.isNotBlank()) {
            PermissionBlocker(
                notice.value,
                permissions = permissions.value,
                onRequest = {
                    try {
                        val now = Build.VERSION.SDK_INT >= 31
                        requestMissing(now)
                        captureDraft()
                    } catch (e: Exception) {
                        message("Landing failed: ${e.message}")
                    }
                },
                onOpenSettings = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "package:${context.packageName}".toUri(),
                        ),
                    )
                },
            )
        }
        Text("Saved location", style = MaterialTheme.typography.titleLarge)
        // The last page may be shorter, and a page past the end yields an empty list.
        val pageLocations = locations.drop(locationPage * NexusTuning.PAGE_SIZE).take(NexusTuning.PAGE_SIZE)
        // Ceiling division, so with a page size of 10, 25 rows give 3 pages and an empty list
        // gives 0.
        val totalLocationPages = (locations.size + NexusTuning.PAGE_SIZE - 1) / NexusTuning.PAGE_SIZE
        pageLocations.forEach { row ->
            NexusGlassCard(Modifier.fillMaxWidth()) {
                Text(
                    row.optString("venueName"),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    listOf(
                        row.optString("address"),
                        row.optString("place"),
                        row.optString("village"),
                        row.optString("districtName"),
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "GPS ${
                        "%.5f".format(
                            row.optDouble("latitude"),
                        )
                    }, ${"%.5f".format(row.optDouble("longitude"))} ±${
                        row.optDouble("accuracyMeters").round(0)
                    }m",
                    maxLines = 2,
                )
                Text(
                    row.optString("geocodeStatus"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        { deleting = row },
                        Modifier.weight(1f),
                        colors = danger(),
                    ) { Text("Delete") }
                    OutlinedButton(
                        {
                            venue = row.optString("venueName")
                            address = row.optString("address")
                            place = row.optString("place")
                            village = row.optString("village")
                            photo = row.optString("locationPhoto")
                            // A row without a district still loads as a non-null pair with id 0.
                            district =
                                row.optInt("districtId") to row.optString("districtName")
                            // org.json returns NaN from optDouble and "" from optString for
                            // missing keys, so absent fields load as those values.
                            fix = CaptureFix(
                                latitude = row.optDouble("latitude"),
                                longitude = row.optDouble("longitude"),
                                accuracy = row.optDouble("accuracyMeters").toFloat(),
                                capturedAt = row.optString("capturedAt"),
                                altitude = row.optDouble("altitudeMeters"),
                                speed = row.optDouble("speedMetersPerSecond"),
                                bearing = row.optDouble("bearingDegrees"),
                                provider = row.optString("provider"),
                            )
                            uncertain = row.optBoolean("uncertain")
                            // Setting draftId makes the next save update this record instead of
                            // creating a new one.
                            draftId = row.optString("id")
                        },
                        Modifier.weight(1f),
                    ) { Text("Edit") }
                    OutlinedButton(
                        { track(row.optString("id")) },
                        Modifier.weight(1f),
                    ) { Text("Track") }
                }
            }
        }
        // Shown only when the whole list is empty, not when a page is empty.
        if (locations.isEmpty()) Text("No saved evidence", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (totalLocationPages > 1) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clamped so the page index never drops below 0 or passes the last page.
                OutlinedButton({ locationPage = (locationPage - 1).coerceAtLeast(0) }, enabled = locationPage > 0) { Text("Previous") }
                Text("Page ${locationPage + 1} of $totalLocationPages", Modifier.padding(top = 10.dp))
                OutlinedButton({ locationPage = (locationPage + 1).coerceAtMost(totalLocationPages - 1) }, enabled = locationPage + 1 < totalLocationPages) { Text("Next") }
            }
        }
        deleting?.let { row ->
            AlertDialog(
                onDismissRequest = { deleting = null },
                title = { Text("Delete local location?") },
                text = {
                    Text(
                        "Delete ${row.optString("venueName")}, including GPS evidence, " +
                            "geocode state, photo reference, assignments, and route history. " +
                            "Paired PHOTO_ID media will be withdrawn from sync."
                    )
                },
                confirmButton = {
                    TextButton(
                        {
                            runOperation(scope) {
                                withContext(Dispatchers.IO) {
                                    db.deleteLocation(owner, row.optString("id"))
                                }
                                // The dialog closes only after the delete succeeds; on failure it
                                // stays open and the error is shown.
                                deleting = null
                                refreshLocations()
                            }
                        },
                        colors = danger()
                    ) { Text("Delete") }
                },
                dismissButton = {
                    TextButton({ deleting = null }) { Text("Cancel") }
                },
            )
        }
        // Moving on is allowed only once at least one location is saved.
        Button(
            onNext,
            Modifier.fillMaxWidth(),
            enabled = locations.isNotEmpty()
        ) { Text("Animal") }
    }
}
