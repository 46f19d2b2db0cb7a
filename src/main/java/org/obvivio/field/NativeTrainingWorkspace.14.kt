/*
 * Renders a checklist of topics, each with nested detail checkboxes, and sends the ticked ids back
 * through the save callback. Two id-keyed state maps hold topic and detail ticks. Each tick starts
 * from the saved draft payload when it has the matching key, and otherwise from the row's own
 * "selected" flag.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.obvivio.field.data.FieldRecord
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun TopicEntry(detail: JSONObject, draft: FieldRecord?, busy: Boolean, save: (JSONObject) -> Unit) {
    val original = draft?.let { JSONObject(it.payload) }
    val topics = rows(detail, "topics")
    // Keyed on the detail object and draft id, so opening another draft or detail rebuilds the
    // ticks instead of keeping stale ones.
    val selected = remember(detail, draft?.id) {
        mutableStateMapOf<Int, Boolean>().also { state ->
            topics.forEach { topic ->
                val id = number(topic, "id", "topicId")
                state[id] = original.topicChecked("topicIds", id, topic.optBoolean("selected"))
            }
        }
    }
    val sub = remember(detail, draft?.id) {
        mutableStateMapOf<Int, Boolean>().also { state ->
            topics.flatMap { rows(it, "details") }.forEach { item ->
                val id = number(item, "id", "detailId")
                state[id] = original.topicChecked("detailIds", id, item.optBoolean("selected"))
            }
        }
    }
    topics.forEach { topic ->
        val id = number(topic, "id", "topicId")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = selected[id] == true, onCheckedChange = { selected[id] = it })
            Text(label(topic, "title"), modifier = Modifier.weight(1f))
        }
        // Unticking a topic hides its details but leaves their entries in sub, so ticking it again
        // restores the earlier detail choices.
        if (selected[id] == true) rows(topic, "details").forEach { item ->
            val detailId = number(item, "id", "detailId")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = sub[detailId] == true,
                    onCheckedChange = { sub[detailId] = it },
                    enabled = !item.optBoolean("alreadyTaught")
                )
                Text(label(item, "description"), modifier = Modifier.weight(1f), fontSize = 12.sp)
            }
        }
    }
    FieldButton({
        // Only details of the ticked topics are sent along
        val chosen = topics.filter { selected[number(it, "id", "topicId")] == true }
        val topicIds = chosen.map { number(it, "id", "topicId") }
        val detailIds = chosen.flatMap { rows(it, "details") }
            .map { number(it, "id", "detailId") }
            .filter { sub[it] == true }
        // Example: topic 1 is ticked with detail 11 ticked and detail 10 not, and topic 2 is
        // unticked with detail 20 ticked; this sends topicIds [1] and detailIds [11].
        save(JSONObject().put("topicIds", JSONArray(topicIds)).put("detailIds", JSONArray(detailIds)))
    }, enabled = !busy && topics.isNotEmpty()) { Text("Save Topics") }
}

// Whether the saved payload lists the id under the key; without a saved list the fallback applies
private fun JSONObject?.topicChecked(key: String, id: Int, fallback: Boolean): Boolean {
    val existing = this ?: return fallback
    // Only a missing key falls back; a saved empty array leaves every row unticked.
    val array = existing.optJSONArray(key) ?: return fallback
    return (0 until array.length()).any { array.optInt(it) == id }
}
