/*
 * Draws one participant registration row from a JSON record: a screenshot thumbnail, the scheme
 * title, the masked number, and edit and delete buttons. The row keeps no state of its own. Each
 * tap only writes the record, or values taken from it, into MutableState holders that the caller
 * passes in and reads to run the preview, edit and delete flows. Both buttons are disabled while
 * busyDelegate is true or enabled is false.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

/**
 * Missing keys in r read as "" or 0 through optString and optInt, so a sparse record still
 * renders.
 */
@Composable
private fun SmParticipantRow(
    r: JSONObject,
    enabled: Boolean,
    db: FieldDatabase?,
    activity: Activity,
    owner: String,
    schemes: List<JSONObject>,
    editingDelegate: androidx.compose.runtime.MutableState<JSONObject>,
    schemeDelegate: androidx.compose.runtime.MutableState<String>,
    numberDelegate: androidx.compose.runtime.MutableState<String>,
    screenshotDelegate: androidx.compose.runtime.MutableState<JSONObject?>,
    busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    deleteDelegate: androidx.compose.runtime.MutableState<JSONObject>,
    previewDelegate: androidx.compose.runtime.MutableState<JSONObject>
) {
    Row(
        modifier = Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier.size(60.dp).clickable(enabled = r.optString("path").isNotBlank()) { previewDelegate.value = r },
            contentAlignment = Alignment.Center
        ) {
            // Copying db into a local val lets Kotlin smart-cast it to non-null in the check
            // below. With no database or a blank path, a generic icon is shown instead.
            val p = db
            if (p != null && r.optString("path").isNotBlank()) {
                SmImage(activity, p, owner, r.optString("path"), null, Modifier.fillMaxSize(), "View registration screenshot")
            } else {
                Icon(Icons.Outlined.Image, contentDescription = "Registration screenshot", tint = SmBlue)
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Match on schemeId. For example, schemeId 3 with schemes whose ids are 1 and 3 shows
            // the title of id 3. If no id matches, the text falls back to "Scheme".
            val sch = schemes.find { it.optInt("id") == r.optInt("schemeId") }
            Text(sch?.optString("title") ?: "Scheme", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(r.optString("numberMasked"), fontSize = 12.sp)
        }
        IconButton(
            onClick = { editingDelegate.value = r; schemeDelegate.value = r.optInt("schemeId").toString(); numberDelegate.value = ""; screenshotDelegate.value = null },
            modifier = Modifier.size(36.dp),
            enabled = enabled && !busyDelegate.value
        ) { Icon(Icons.Outlined.Edit, contentDescription = "Edit") }
        IconButton(
            onClick = { deleteDelegate.value = r },
            modifier = Modifier.size(36.dp),
            enabled = enabled && !busyDelegate.value
        ) { Icon(Icons.Outlined.Delete, contentDescription = "Delete") }
    }
}
