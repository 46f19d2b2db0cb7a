/*
 * Opens a class and then chooses which section to show. loadClass receives the row along with
 * every shared state holder, and the section state is written only after loadClass returns.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun openClassWithSection(
    row: JSONObject,
    draft: FieldRecord?,
    initialSection: String,
    classNavigation: Boolean,
    activity: Activity,
    ownerId: String,
    database: FieldDatabase,
    cachedAtState: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    detailState: MutableState<JSONObject>,
    selectedClassState: MutableState<JSONObject?>,
    currentFixState: MutableState<CaptureFix?>,
    catalogState: MutableState<JSONObject>,
    sectionState: MutableState<String>
) {
    // loadClass is suspended on before the section changes, so the section state stays as it was
    // if loading throws.
    loadClass(classNavigation, activity, ownerId, database, cachedAtState, api, programme, detailState, selectedClassState, currentFixState, catalogState, row)
    // With no draft the section is always "Overview", whatever initialSection holds. With a draft,
    // initialSection is used exactly as given, so a draft plus "Participants" opens
    // "Participants".
    writeSection(sectionState, if (draft == null) "Overview" else initialSection)
}
