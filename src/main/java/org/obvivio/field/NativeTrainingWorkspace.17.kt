/*
 * Renders a feedback form for each training participant, with up to five star-rated questions and
 * a short note, and passes each filled form to the caller's save callback. Participants appear in
 * pages of ten. Each participant's ratings and note are Compose state remembered inside that
 * participant's column.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun FeedbackEntry(
  people: List<JSONObject>,
  trainingId: String,
  detail: JSONObject,
  save: (JSONObject, String) -> Unit
) {
  // Starts at ten and grows by ten per tap; take simply returns the whole list once count passes
  // its size.
  var count by remember { mutableIntStateOf(10) }
  people.take(count).forEach { person ->
    val id = person["id"].toString()
    Column {
      // Ratings and the note are kept per participant.
      val ratings = remember { mutableStateMapOf<String, Int>() }
      var notes by remember { mutableStateOf("") }
      Text(
        label(person, "name"),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold
      )
      // Keeps questions whose questionType is feedback and whose trainingIds list contains this
      // training; a missing or non-list trainingIds counts as empty, so that question is dropped.
      val questions =
        rows(detail, "questions")
          .filter { "" + it["questionType"] == "feedback" && trainingId in (it["trainingIds"] as? List<*> ?: emptyList<Any?>()) }
          .take(5)
      questions.forEach { question ->
        val questionId = "" + (question["id"] ?: question["questionId"] ?: "")
        Text(label(question, "text", "textEn"), style = MaterialTheme.typography.labelMedium)
        Row {
          (1..5).forEach { score ->
            IconButton(
              onClick = { ratings[questionId] = score }) {
              Icon(
                if (score <= (ratings[questionId] ?: 0)) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                contentDescription = label(person, "name") + " / " + label(question, "text", "textEn") + " / " + score + " stars",
                tint = if (score <= (ratings[questionId]
                    ?: 0)
                ) Color(0xFFE2A600) else Color.Gray
              )
            }
          }
        }
      }
      OutlinedTextField(
        notes,
        { notes = it.take(280) },
        label = { Text("Optional note") },
        modifier = Modifier.fillMaxWidth(),
        minLines = 1,
        maxLines = 2
      )
      Button(
        {
          // The note is sent under both notes and comment; the revision is the serverRevision of
          // the feedback row whose participantId matches this person's id, or an empty string.
          save(personPayload(person)
            .put("ratings", JSONObject(ratings.toMap()))
            .put("notes", notes)
            .put("comment", notes),
            rows(detail, "feedback")
              .firstOrNull { it.optInt("participantId").toString() == id }
              ?.optString("serverRevision")
              ?: ""
          )
        },
        Modifier
          .fillMaxWidth()
          .padding(top = 6.dp),
        enabled = ratings.isNotEmpty() || notes.isNotBlank()
      ) {
        Text("Save")
      }
    }
  }
  OutlinedButton({ count += 10 }, Modifier.fillMaxWidth()) {
    Icon(Icons.Outlined.ExpandMore, null)
    // With 25 people and count 10 this shows 15 remaining.
    Text("Show 10 more (${people.size - count} remaining)")
  }
}
