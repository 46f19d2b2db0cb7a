/*
 * Renders one participant card inside an existing column: a focusable header row with a gender
 * glyph, name, optional parent and phone lines, and edit and delete buttons, followed by summary
 * detail lines and, when the detail configuration allows it, a collapsible scheme section. All
 * data is read from the participant and detail JSON objects, and blank or missing fields hide
 * their optional lines. The edit and delete buttons pass the caller-owned state holders to
 * editParticipant and deleteParticipant, so their effects reach the caller through that shared
 * state. The scheme section's open flag is local to this card.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.functions.Function4
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

// Card body for one participant: header row with name and edit/delete actions,
// detail lines, and the optional scheme registration section.
@Composable
fun ColumnScope.SmParticipantCardBody(
    rowAnchor: BringIntoViewRequester,
    rowFocus: FocusRequester,
    participant: JSONObject,
    detail: JSONObject,
    activity: Activity,
    records: List<*>,
    enabled: Boolean,
    action: Function4<String, String, (() -> Unit)?, (() -> Unit)?, Unit>,
    imageDb: FieldDatabase,
    imageOwner: String,
    highlighted: Boolean,
    editing:MutableState<Boolean>,
    values: SnapshotStateMap<String, String>,
    photo: androidx.compose.runtime.MutableState<String?>,
    savedParticipant: MutableState<String?>,
    labels: Map<String, List<String>>,
    formKey: androidx.compose.runtime.MutableIntState,
    editorFocusRequest: androidx.compose.runtime.MutableIntState,
    deletion: MutableState<JSONObject?>,
    registrations: List<JSONObject>,
) {
  // The test tag uses localId when it is not blank; otherwise it uses participantId, then id, then
  // 0 as optInt defaults. For example, a blank localId, no participantId and an id of 42 give
  // "participant-42".
  Row(
      modifier =
          Modifier.bringIntoViewRequester(rowAnchor)
              .focusRequester(rowFocus)
              .focusable()
              .testTag(
                  "participant-${participant.optString("localId").ifBlank { participant.optInt("participantId", participant.optInt("id")) }}"),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
  ) {
    // Only the exact, case-sensitive value "Female" picks the first glyph and colour; any other or
    // missing gender shows the second glyph in smBlue.
    Text(
        text = if (participant.optString("gender") == "Female") "♀" else "♂",
        color = if (participant.optString("gender") == "Female") Color(0xFFC74C91) else smBlue,
        fontSize = 24.sp,
    )
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      // The marker shows only while the caller passes highlighted as true.
      if (highlighted) Text("Updated", color = smGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
      Text(participant.optString("name"), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
      if (participant.optString("fatherName").isNotBlank())
          SmParticipantMeta(Icons.Outlined.People, participant.optString("fatherName"))
      if (participant.optString("mobile").isNotBlank())
          SmParticipantMeta(Icons.Outlined.Phone, participant.optString("mobile"))
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      // The click lambda is remembered against editing, participant, values and photo, so it is
      // rebuilt only when one of those instances changes; enabled gates both buttons.
      IconButton(onClick = remember(editing,participant,values,photo){{editParticipant(participant, values,  savedParticipant,editing, labels, photo, formKey, editorFocusRequest)}}, enabled = enabled) { EditIcon() }
      // Keyed only on participant, the delete lambda hands the deletion state holder to
      // deleteParticipant.
      IconButton(onClick = remember(participant){{deleteParticipant(participant,  deletion)}}, enabled = enabled) { DeleteIcon() }
    }
  }
  // This line is always shown, even when fields are empty, because optString returns an empty
  // string for missing keys. For example, "Male", age 34 and "OBC" give "Male / 34 years / OBC",
  // and a missing age gives " years".
  SmParticipantMeta(
      Icons.Outlined.Info,
      listOf(
              participant.optString("gender"),
              "${participant.optString("age")} years",
              participant.optString("category"),
          )
          .joinToString(" / "),
  )
  // This line is always shown; blank occupation or status fields leave empty text around the
  // separator.
  SmParticipantMeta(
      Icons.Outlined.WorkOutline,
      "${participant.optString("occupation")} / Divyang: ${participant.optString("handicappedStatus")}",
  )
  // The ID line appears only when a masked number is present, so the raw type alone is never
  // shown.
  if (participant.optString("idNumberMasked").isNotBlank())
      SmParticipantMeta(
          Icons.Outlined.Badge,
          "${participant.optString("idType")}: ${participant.optString("idNumberMasked")}",
      )
  // The summary is based on the list returned by regs for this participant: an empty list reads
  // "Not registered", and three entries read "3 scheme registrations".
  SmParticipantMeta(
      Icons.Outlined.AccountBalance,
      if (regs(registrations,participant).isEmpty()) "Not registered"
      else "${regs(registrations,participant).size} scheme registrations",
  )
  if (participant.optString("deliveryState").isNotBlank())
      SmParticipantMeta(Icons.Outlined.Sync, participant.optString("deliveryState"))
  // A missing configuration object makes the safe call yield null, which is not true, so the
  // scheme section stays hidden.
  if (detail.optJSONObject("configuration")?.optBoolean("allowSchemes") == true) {
    // remember has no keys here, so the flag starts false and lasts only while this section stays
    // in composition.
    val showSchemes = remember { mutableStateOf(false) }
    TextButton(
        onClick = remember { {toggleSchemes(showSchemes)} },
        content = {schemeButtonContent(showSchemes,this)},
    )
    // The form receives the same per-participant list from regs that the summary line counts.
    if (isSchemesShown(showSchemes))
        SmSchemeForm(
            activity,
            detail,
            participant,
            regs(registrations,participant),
            records,
            enabled,
            action,
            imageDb,
            imageOwner,
        )
  }
}

/**
 * Both icons pass no content description and share an 18.dp size inside their IconButtons.
 */
@Composable
private fun EditIcon() = Icon(Icons.Outlined.Edit, null, tint = smBlue, modifier = Modifier.size(18.dp))

/**
 * This icon is tinted with its own fixed colour instead of smBlue.
 */
@Composable
private fun DeleteIcon() =
    Icon(Icons.Outlined.Delete, null, tint = Color(0xFFB42318), modifier = Modifier.size(18.dp))
