/*
 * Backs a dropdown of key-label pairs and an icon-text row. selectChoice hands the picked pair's
 * key to the caller's callback, and both it and dismissChoice clear the shared expanded flag to
 * close the menu.
 */
@file:JvmName("SmParticipantsKt")

package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Closes the choice dropdown.
private fun dismissChoice(expanded: MutableState<Boolean>) {
   expanded.value = false
}

// Passes the picked key on and closes the choice dropdown.
private fun <T> selectChoice(
   select: (T) -> Unit,
   item: Pair<T, String>,
   expanded: MutableState<Boolean>
) {
   // If select throws, expanded is never cleared and the dropdown stays open.
   select.invoke(item.first)
   expanded.value = false
}

// Label of one dropdown entry.
@Composable
private fun choiceItemText(item: Pair<*, String>) {
   Text(item.second)
}

// Icon followed by text; shows nothing when the text is blank.
@Composable
private fun SmParticipantMeta(icon: ImageVector, text: String) {
   // Whitespace-only text such as "  " also counts as blank, so no empty row or spacing appears.
   if (!text.isBlank()) {
      Row(
         verticalAlignment = Alignment.CenterVertically,
         horizontalArrangement = Arrangement.spacedBy(7.dp)
      ) {
         // The null content description marks the icon as decorative, so accessibility services
         // read only the text beside it.
         Icon(
            icon,
            null,
            Modifier.size(20.dp),
            teal
         )
         Text(text, fontSize = 14.sp)
      }
   }
}
