/*
 * Builds a field-training screen that shows delivery feedback per participant and saves a topic
 * selection as JSON. FeedbackEntry merges downloaded feedback with locally stored FEEDBACK
 * records, counts fully rated participants and buckets their rounded average scores. It then
 * composes a card per participant in batches, seeding each card's editable ratings and notes from
 * the draft or merged answer. Edits flow back through the save callback; saveTopicSelection
 * serialises the checked topic and detail IDs through its own save callback.
 */
package org.obvivio.field

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.floor
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONArray
import org.json.JSONObject

// Saves the selected topics together with the selected details of those topics.
private fun saveTopicSelection(
    selected: SnapshotStateMap<Int, Boolean>,
    topics: List<JSONObject>,
    save: (JSONObject) -> Unit,
    sub: SnapshotStateMap<Int, Boolean>,
) {
    // Only entries mapped to true count as selected, so unchecked keys that remain in the map are
    // ignored.
    val ids = selected.filter { it.value }.keys
    val details = topics.filter { it.number("id", "topicId") in ids }.flatMap { it.rows("details") }
    val detailIds = details.map { it.number("id", "detailId") }
    // A detail ID is kept only if its topic is selected and it is checked in sub, so checked
    // details under unchecked topics are dropped.
    val picked = detailIds.filter { sub[it] == true }
    save(
        JSONObject()
            .put("topicIds", JSONArray(ids.toList()))
            .put("detailIds", JSONArray(picked)),
    )
}

@Composable
fun FeedbackEntry(
    detail: JSONObject,
    people: List<JSONObject>,
    programme: Programme,
    draft: FieldRecord?,
    busy: Boolean,
    records: List<FieldRecord> = emptyList(),
    downloadedAt: Long = 0L,
    save: (JSONObject, String) -> Unit,
) {
    val questions = detail.rows("questions")
    // Feedback records not yet acknowledged by the server are overlaid on the
    // downloaded feedback.
    val pending = records.filter {
        // Synced records count only when acknowledged after the download time, since older ones
        // are taken to be in the downloaded data already; sorting by updatedAt lets the newest
        // record for a participant overwrite earlier ones in the loop below.
        it.kind == RecordKind.FEEDBACK && it.state !in listOf(DeliveryState.LOCAL_ONLY, DeliveryState.NEEDS_REVIEW) &&
            (it.state != DeliveryState.SYNCED || it.acknowledgedAt > downloadedAt)
    }.sortedBy { it.updatedAt }
    // A missing participantId reads as 0, so all such downloaded rows share the key "0" and only
    // the last survives.
    val answers = detail.rows("feedback").associateBy { it.optInt("participantId").toString() }.toMutableMap()
    for (record in pending) {
        val payload = JSONObject(record.payload)
        val participant = payload.optInt("participantId")
        // Records without a server-assigned participant ID are keyed by their local ID.
        val key = if (participant > 0) participant.toString() else payload.optString("participantLocalId")
        answers[key] = payload
    }
    val original = draft?.let { JSONObject(it.payload) }
    val ratings = people.mapNotNull { person -> answers[feedbackPersonKey(person)]?.optJSONObject("ratings") }
    // A participant counts as completed only when every question has a score in 1..5; with no
    // questions, nobody is completed.
    val completed = ratings.filter { rating -> questions.isNotEmpty() && questions.all { rating.optInt(it.number("id", "questionId").toString()) in 1..5 } }
    // The average is rounded half up: scores 4, 5, 4 give 13 / 3 = 4.33, plus 0.5 floors to 4,
    // while 4 and 5 give 4.5 + 0.5 = 5.
    val ratedScores = completed.map { rating -> questions.sumOf { question -> rating.optInt(question.number("id", "questionId").toString()) }.let { total -> floor((total.toDouble() / questions.size) + 0.5).toInt() } }
    Text("Feedback submitted: ${completed.size} / ${people.size}", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    val lowRatedCount = ratedScores.count { it in 1..3 }
    val fourStarCount = ratedScores.count { it == 4 }
    val fiveStarCount = ratedScores.count { it == 5 }
    Text("Average rating · 1–3 ★: $lowRatedCount   4 ★: $fourStarCount   5 ★: $fiveStarCount", fontSize = 13.sp)
    // Only the first `count` participants are composed; the count is reset when
    // the class changes.
    val classId = detail.optJSONObject("class")?.optInt("classId")
    val count = remember(classId) { mutableIntStateOf(10) }
    people.take(count.intValue).forEach { person ->
        key(feedbackPersonKey(person)) {
            val key = feedbackPersonKey(person)
            val previous = answers[key]
            // The draft only replaces the answers of the participant it belongs to.
            val current = if (original != null && (original.optInt("participantId").toString() == key || original.optString("participantLocalId") == key)) original else previous
            // Keying on the serialised answer rebuilds the editable state whenever the draft or
            // merged answer changes, discarding unsaved edits; scores outside 1..5 are skipped.
            val ratings = remember(current?.toString()) {
                mutableStateMapOf<String, Int>().apply {
                    current?.optJSONObject("ratings")?.let { source ->
                        source.keys().forEach { questionId ->
                            val score = source.optInt(questionId)
                            if (score in 1..5) this[questionId] = source.optInt(questionId)
                        }
                    }
                }
            }
            val notes = remember(current?.toString()) { mutableStateOf(current?.label("notes", "comment").orEmpty()) }
            // The note length limit depends only on the programme: 1000 characters for UPBOCW,
            // 2000 otherwise.
            val limit = if (programme == Programme.UPBOCW) 1000 else 2000
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                FeedbackEntryContent(
                    questions = questions,
                    busy = busy,
                    notes = notes,
                    limit = limit,
                    save = { base, payload -> save(payload, base) },
                    person = person,
                    ratings = ratings,
                    detail = detail,
                    id = previous?.optString("serverRevision").orEmpty())
            }
        }
    }
    if (count.intValue < people.size) {
        // Remembering the lambda against the count state keeps the same click handler across
        // recompositions; the button only appears while some participants are still not composed.
        val more: () -> Unit = remember(count) { { loadMoreFeedback(count) } }
        FieldOutlinedButton(onClick = more) {
            moreFeedbackLabel(
                people = people,
                count = count,
                scope = this)
        }
    }
}
