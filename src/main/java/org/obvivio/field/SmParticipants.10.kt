/*
 * Builds the Compose pieces of a participant screen: a card that enlarges a record's registration
 * screenshot, the Delete and Cancel buttons of a deletion dialog, and a check for whether two JSON
 * records are the same participant. The card and the dialog are driven by
 * MutableState<JSONObject?> holders called preview and delete, and putting null into either one
 * clears it. A deletion runs through runWork with shared busy and error states.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

private fun clearPreview(preview: MutableState<JSONObject?>) {
    setPreview(preview, null)
}

// Card showing the registration screenshot of a scheme record, with a button that closes the preview.
@Composable
private fun smSchemePreviewSurface(db: FieldDatabase?, activity: Activity, owner: String, r: JSONObject, preview: MutableState<JSONObject?>) {
    Surface(shape = RoundedCornerShape(12.dp),
        color = Color.White) {
        Column(modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Registration screenshot",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // The close icon only resets the preview holder; the screenshot itself is left
                // untouched.
                IconButton(onClick = { clearPreview(preview) }) {
                    Icon(Icons.Default.Close, contentDescription = "Close")
                }
            }
            // Without a database the card shows only its header row, because SmImage needs db to
            // load the picture.
            if (db != null) {
                SmImage(activity,
                    db,
                    owner,
                    r.optString("path"),
                    null,
                    Modifier.fillMaxWidth()
                        .heightIn(min = 240.dp, max = 520.dp),
                    "Registration screenshot enlarged",
                    true)
            }
        }
    }
}

private fun clearDelete(delete: MutableState<JSONObject?>) {
    setDelete(delete, null)
}

// Confirms the deletion: runs the action for the record in the background and closes the dialog.
@Composable
private fun smSchemeFormActionButton(scope: CoroutineScope, action: suspend (String, JSONObject, JSONObject) -> Unit, person: JSONObject, r: JSONObject, delete: MutableState<JSONObject?>, busy: MutableState<Boolean>, error: MutableState<String?>) {
    val shape = RoundedCornerShape(8.dp)
    TextButton(shape = shape,
        onClick = {
            runWork(scope, busy, error) {
                // The action takes the verb "delete" together with the person and the chosen
                // record, and it is suspended inside runWork.
                action("delete", person, r)
                // The holder is cleared only after the action returns without throwing, so a
                // failed delete leaves the dialog's record in place.
                setDelete(delete, null)
            }
        }) { Text("Delete") }
}

@Composable
private fun smSchemeFormDeleteButton(delete: MutableState<JSONObject?>) {
    val shape = RoundedCornerShape(8.dp)
    TextButton(shape = shape,
        onClick = { clearDelete(delete) },
        ) { Text("Cancel") }
}

// Two records are the same participant when their local ids match, or when both carry the same positive server id.
fun smSameParticipant(a: JSONObject, b: JSONObject): Boolean =
    a.optString("localId").isNotBlank() && a.optString("localId") == b.optString("localId") ||
        a.optInt("participantId", a.optInt("id")).let { it > 0 && it == b.optInt("participantId", b.optInt("id")) }
