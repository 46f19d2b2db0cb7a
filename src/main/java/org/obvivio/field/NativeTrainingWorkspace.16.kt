/*
 * Renders a feedback form for one person: a name header, a row of five rating buttons for each
 * question, a length-capped notes field and a save button. The caller owns the rating and notes
 * state, so taps and edits write straight into that state and trigger recomposition. Saving builds
 * a fresh JSON payload naming the participant, with the ratings and notes, then hands it to save
 * together with id.
 */
package org.obvivio.field

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Participant id when it is positive, otherwise the local id.
internal fun feedbackPersonKey(p: JSONObject): String = number(p, "id", "participantId").takeIf { it > 0 }?.toString() ?: p.optString("localId")

/**
 * Ratings are keyed by the question number's string form, so any other code that fills the ratings
 * map must use that same form for its keys.
 */
@Composable
internal fun FeedbackEntryContent(
    person: JSONObject,
    questions: List<JSONObject>,
    ratings: SnapshotStateMap<String, Int>,
    notes: MutableState<String>,
    detail: JSONObject,
    id: String,
    limit: Int,
    busy: Boolean,
    save: (String, JSONObject) -> Unit,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Outlined.Person, null); Text(label(person, "name"), fontWeight = FontWeight.Bold, fontSize = 20.sp)
        }
        questions.forEach { q ->
            val qid = number(q, "id", "questionId").toString()
            Text(label(q, "text", "textEn"), fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                (1..5).forEach { n ->
                    IconButton({ ratings[qid] = n }, Modifier.size(44.dp), enabled = !busy) {
                        // The map holds one value per question, so tapping another button replaces
                        // the earlier rating and only that button gets the primaryContainer
                        // highlight.
                        Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(if (ratings[qid] == n) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                            // Ratings 4 and 5 show thumbs up, 3 shows a bold text box, and 1 and 2
                            // show thumbs down.
                            if (n > 3) Icon(Icons.Outlined.ThumbUp, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
                            else if (n == 3) Text("", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            else Icon(Icons.Outlined.ThumbDown, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(24.dp))
                        }
                    }
                }
            }
        }
        // An edit that would push the notes past limit is rejected outright rather than cut short:
        // with limit 10 and 8 characters typed, a 5-character paste leaves the text as it was.
        OutlinedTextField(notes.value, { if (it.length <= limit) notes.value = it }, placeholder = { Text(TextKey.NOTES.text()) }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
        // Save stays disabled while busy or when there are no questions, and also while any
        // question has no rating, because a missing key yields null and fails the 1..5 check.
        FieldButton(
            {
                // The payload names the person by participantId, or participantLocalId while unsynced.
                save(id, personPayload(person).put("ratings", JSONObject(ratings.toMap())).put("notes", notes.value))
            },
            enabled = !busy && questions.isNotEmpty() && questions.all { ratings[number(it, "id", "questionId").toString()] in 1..5 },
        ) {
            Text(TextKey.SAVE_FEEDBACK.text())
        }
    }
}
