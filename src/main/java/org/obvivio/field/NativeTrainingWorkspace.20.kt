/*
 * Renders a read-only review card comparing a saved draft with the downloaded server record. It
 * shows the draft's message and its non-blank fields, then counts of its ratings and topics. It
 * then shows the same keys from the server record, or a refresh prompt when none matched.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.obvivio.field.data.FieldRecord
import org.json.JSONObject

// Shows the saved draft's values next to the current downloaded server record.
@Composable
fun DraftComparisonContent(draft: FieldRecord, keys: List<String>, saved: JSONObject, current: JSONObject?) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Review saved work", fontWeight = FontWeight.Bold)
        if (draft.message.isNotBlank()) Text(draft.message, fontSize = 12.sp)
        Text("Your saved draft", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        // Keys keep the caller's order. A camelCase key becomes spaced words, so topicName shows
        // as topic Name, and each value is cut to 180 characters.
        keys.filter { saved.label(it).isNotBlank() }.forEach { key ->
            Text("${key.replace(Regex("([a-z])([A-Z])"), "$1 $2")}: ${saved.label(key).take(180)}", fontSize = 12.sp)
        }
        // Ratings and topics show only as counts, and no line appears when the entry is missing or
        // of another JSON type.
        saved.optJSONObject("ratings")?.let { Text("Feedback: ${it.length()} answers", fontSize = 12.sp) }
        saved.optJSONArray("topicIds")?.let { Text("Topics selected: ${it.length()}", fontSize = 12.sp) }
        Text("Current downloaded server record", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        // A null current record means no match, so no server values are listed.
        if (current == null) Text("No matching record in the downloaded list. Refresh before correcting an existing server entry.", fontSize = 12.sp)
        else keys.filter { current.label(it).isNotBlank() }.forEach { key ->
            Text("${key.replace(Regex("([a-z])([A-Z])"), "$1 $2")}: ${current.label(key).take(180)}", fontSize = 12.sp)
        }
        Text("Review these values before saving. A correction uses the latest downloaded server revision; your saved draft is retained until you submit it.", color = teal, fontSize = 12.sp)
    }
}
