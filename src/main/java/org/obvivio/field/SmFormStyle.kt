/*
 * Shared helpers for the form screens. Saver objects turn JSON objects, a nullable FieldRecord and
 * a snapshot map of field values into strings or plain maps and back, so this state can be saved
 * and restored. Two composables draw the filled and outlined text inputs with the same hint, icon
 * and required-star pattern. Plain functions check for a launcher start, keep a fixed subset of
 * field values, order participant rows, and format a class's start and end times.
 */
package org.obvivio.field

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

/**
 * Round-trips through the object's JSON text, so restore parses exactly what save produced.
 */
val SmJsonSaver: Saver<JSONObject, String> = Saver(
    save = { it.toString() },
    restore = { JSONObject(it) },
)

// A missing object is saved as an empty string.
val SmNullableJsonSaver: Saver<JSONObject?, String> = Saver(
    save = { it?.toString().orEmpty() },
    restore = { restored -> restored.takeIf(String::isNotBlank)?.let(::JSONObject) },
)

/**
 * A null record is saved as an empty string, and a blank string restores null. The stored keys
 * "protocol" and "ack" differ from the property names, so save and restore must be changed
 * together. On restore, a missing required key or an enum name that is no longer defined throws.
 * The last four fields use opt reads, so when absent they fall back to an empty string or zero.
 */
val SmRecordSaver: Saver<FieldRecord?, String> = Saver(
    save = { record -> record?.let {
        JSONObject()
            .put("id", it.id)
            .put("owner", it.owner)
            .put("programme", it.programme.name)
            .put("kind", it.kind.name)
            .put("revision", it.revision)
            .put("payload", it.payload)
            .put("state", it.state.name)
            .put("updatedAt", it.updatedAt)
            .put("message", it.message)
            .put("serverId", it.serverId)
            .put("serverRevision", it.serverRevision)
            .put("protocol", it.syncProtocol)
            .put("ack", it.acknowledgedAt)
            .toString()
    }.orEmpty() },
    restore = { restored -> restored.takeIf(String::isNotBlank)?.let { value ->
        JSONObject(value).let { json -> FieldRecord(
            id = json.getString("id"),
            owner = json.getString("owner"),
            programme = Programme.valueOf(json.getString("programme")),
            kind = RecordKind.valueOf(json.getString("kind")),
            revision = json.getInt("revision"),
            payload = json.getString("payload"),
            state = DeliveryState.valueOf(json.getString("state")),
            updatedAt = json.getLong("updatedAt"),
            message = json.getString("message"),
            serverId = json.optString("serverId"),
            serverRevision = json.optString("serverRevision"),
            syncProtocol = json.optInt("protocol"),
            acknowledgedAt = json.optLong("ack"),
        ) }
    } }
)

/**
 * Saved as an ordinary map and restored into a fresh SnapshotStateMap. Each value is cast to
 * String, so a non-string value in the saved map throws on restore.
 */
val SmFieldsSaver: Saver<SnapshotStateMap<String, String>, Any> = mapSaver(
    save = { it.toMap() },
    restore = { map -> map.entries.associateTo(mutableStateMapOf<String, String>()) { it.key to it.value as String } },
)

// True for a launcher start that was not relaunched from recent tasks.
internal fun isLauncherOpen(action: String?, categories: Set<String>, flags: Int = 0): Boolean =
    action == Intent.ACTION_MAIN &&
        categories.contains(Intent.CATEGORY_LAUNCHER) &&
        (flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0

@Composable
internal fun SmEntryField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    icon: ImageVector,
    required: Boolean = false,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // Title-casing applies only to text-like keyboards. For example, with KeyboardType.Number,
    // typed input reaches onChange unchanged and the caller's keyboard options are passed through
    // as given.
    val titledKeyboard = keyboardOptions.keyboardType == KeyboardType.Text ||
        keyboardOptions.keyboardType == KeyboardType.Unspecified
    // Filled field whose indicator lines are transparent in every state, so only the container
    // colour shows focus. With hint "Name" and required set, the accessibility description reads
    // "Name (required)".
    TextField(
        value = value,
        onValueChange = { onChange(if (titledKeyboard) it.smTitleCase() else it) },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "$hint${if (required) " (required)" else ""}" },
        enabled = enabled,
        textStyle = TextStyle(fontSize = 18.sp),
        label = null,
        placeholder = { Text(text = hint, color = Color(0xFF788598), fontSize = 17.sp) },
        leadingIcon = { Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = royalBlue) },
        trailingIcon = if (required) ({ Text("*", color = rowsonRed, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { contentDescription = "Required field" }) }) else null,
        keyboardOptions = if (titledKeyboard) keyboardOptions.copy(capitalization = KeyboardCapitalization.Words) else keyboardOptions,
        singleLine = singleLine,
        shape = RoundedCornerShape(28.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color(0xFFEBEFF8),
            unfocusedContainerColor = Color(0xFFF0F2F8),
            disabledContainerColor = Color(0xFFF0F2F8),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/**
 * Outlined variant of the entry field. Here title-casing is turned on by the titleCase flag rather
 * than by keyboard type. The caller's modifier is applied before fillMaxWidth and the semantics.
 */
@Composable
internal fun SmParticipantField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    icon: ImageVector,
    required: Boolean = false,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    modifier: Modifier = Modifier,
    titleCase: Boolean = false,
) = OutlinedTextField(
    value = value,
    onValueChange = { onChange(if (titleCase) it.smTitleCase() else it) },
    modifier = modifier
        .fillMaxWidth()
        .semantics { contentDescription = "$hint${if (required) " (required)" else ""}" },
    enabled = enabled,
    textStyle = TextStyle(fontSize = 18.sp),
    label = null,
    placeholder = { Text(hint, color = Color(0xFF788598), fontSize = 17.sp) },
    leadingIcon = { Icon(icon, null, Modifier.size(20.dp), tint = royalBlue) },
    trailingIcon = if (required) ({ Text("*", color = rowsonRed, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { contentDescription = "Required field" }) }) else null,
    keyboardOptions = if (titleCase) keyboardOptions.copy(capitalization = KeyboardCapitalization.Words) else keyboardOptions,
    singleLine = singleLine,
    shape = RoundedCornerShape(5.dp),
)

/**
 * Keeps only the listed keys and drops everything else. Listed keys that are absent are not added.
 * For example, {"name":"A","age":"30"} becomes {"age":"30"}.
 */
internal fun smRetainedFields(values: Map<String, String>): Map<String, String> = values.filterKeys {
    it in setOf("gender", "age", "category", "participantCategory", "occupation", "handicappedStatus", "address", "idType")
}.toMap()

// Unsynced (local) participants first, then newest first within each group.
internal fun smNewestParticipants(people: List<JSONObject>, records: List<FieldRecord>): List<JSONObject> {
    // A row counts as local when participantId, falling back to id, is zero or negative. A row
    // with neither key also counts as local, because optInt defaults to 0.
    fun JSONObject.isLocal() = optInt("participantId", optInt("id")) <= 0
    // Local rows sort by localEntryOrder. If that is missing, they use the updatedAt of the record
    // whose id equals localId, and 0 if no record matches.
    fun JSONObject.sortKey(): Long = if (isLocal()) {
        val record = records.firstOrNull { it.id == optString("localId") }
        optLong("localEntryOrder", record?.updatedAt ?: 0L)
    } else {
        // Server rows sort by their participant id, so higher ids count as newer.
        optInt("participantId", optInt("id")).toLong()
    }
    // A descending sort on a Boolean puts true (local) first. For example, local rows with orders
    // 5 and 9 plus a server row with id 12 come out as 9, 5, then 12. The sort is stable, so equal
    // keys keep their input order.
    return people.sortedWith(compareByDescending<JSONObject> { it.isLocal() }.thenByDescending { it.sortKey() })
}

internal fun smClassTimePair(row: JSONObject): String {
    // The whole value must match HH:MM with optional :SS, and hours may run from 00 to 29. take(5)
    // drops the seconds. Any other value, including an empty one, shows as "--". For example,
    // "09:30:00" becomes "09:30", and an empty endTime gives "09:30/--".
    fun time(key: String) = row.optString(key).takeIf { it.matches(Regex("[0-2][0-9]:[0-5][0-9](:[0-5][0-9])?")) }?.take(5) ?: "--"
    return "${time("startTime")}/${time("endTime")}"
}
