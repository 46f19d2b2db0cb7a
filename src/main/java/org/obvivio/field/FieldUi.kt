/*
 * Shared pieces of the field screens: the page column, buttons, notices and titles, the plain
 * forms of the JSON readers, the connection check and the GPS capture.
 */
package org.obvivio.field

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.obvivio.field.data.CaptureFix

@Composable
fun PageColumn(classNavigation: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(if (classNavigation) 10.dp else 12.dp),
        content = content,
    )
}

@Composable
fun BusyOverlay(busy: Boolean) {
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
}

@Composable
fun Notice(text: String) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Color(0xFFFFF5D9)) {
        Text(text, Modifier.padding(12.dp), fontSize = 13.sp)
    }
}

@Composable
fun FieldButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    Button(onClick, modifier, enabled, content = content)
}

@Composable
fun FieldOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(onClick, modifier, enabled, content = content)
}

@Composable
fun SectionTitle(title: String, subtitle: String) {
    Column {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        if (subtitle.isNotBlank()) Text(subtitle, color = teal, fontSize = 13.sp)
    }
}

@Composable
fun SmSectionHeader(title: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, tint = navy)
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = navy)
    }
}

fun dateLabel(millis: Long): String = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(millis))

// The plain forms of the JSONObject readers in NativeTrainingWorkspace.kt.
fun rows(o: JSONObject, key: String): List<JSONObject> = o.rows(key)
internal fun number(o: JSONObject, vararg keys: String): Int = o.number(*keys)
internal fun label(o: JSONObject, vararg keys: String): String = o.label(*keys)

// The text under key, with a missing key or a JSON null read as "".
internal fun JSONObject.btext(key: String): String = if (isNull(key)) "" else optString(key)
@JvmName("btextOf")
internal fun btext(o: JSONObject, key: String): String = o.btext(key)

internal fun JSONObject.safeString(key: String): String = btext(key)
internal fun JSONArray.objectValues(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
internal fun JSONObject.stringAt(key: String, default: String = ""): String = btext(key).ifBlank { default }
internal fun JSONObject.intAt(key: String): Int = optInt(key)

enum class TextKey(private val english: String) {
    NOTES("Notes"), SAVE_FEEDBACK("Save feedback");

    fun text(): String = english
}

fun isOnline(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    @Suppress("DEPRECATION")
    return manager.activeNetworkInfo?.isConnected == true
}

// The fix must exist and be at most two minutes old.
fun requireFresh(fix: CaptureFix?): CaptureFix {
    requireNotNull(fix) { "Capture your current GPS location first." }
    require(Duration.between(Instant.parse(fix.capturedAt), Instant.now()) <= Duration.ofMinutes(2)) {
        "This GPS location is more than two minutes old. Capture it again."
    }
    return fix
}

/**
 * A recent last known GPS location is used at once; otherwise one update is awaited for up to
 * 30 s. Null when no fix arrives. A location without a time counts as taken now.
 */
@SuppressLint("MissingPermission")
suspend fun captureGps(activity: Activity): CaptureFix? = withContext(Dispatchers.Main) {
    val manager = activity.getSystemService(LocationManager::class.java) ?: return@withContext null
    fun Location.takenAt() = time.takeIf { it > 0 } ?: System.currentTimeMillis()
    val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        ?.takeIf { System.currentTimeMillis() - it.takenAt() <= 120_000L }
    val location = last ?: withTimeoutOrNull(30_000L) {
        suspendCancellableCoroutine<Location> { continuation ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    manager.removeUpdates(this)
                    if (continuation.isActive) continuation.resume(location)
                }
            }
            continuation.invokeOnCancellation { manager.removeUpdates(listener) }
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        }
    } ?: return@withContext null
    CaptureFix(location.latitude, location.longitude, location.accuracy, Instant.ofEpochMilli(location.takenAt()).toString())
}

@Composable
fun SmCard(color: Color = Color.White, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = color) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}
