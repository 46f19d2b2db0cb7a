/*
 * Loads a class and then sets its starting section. The row and all state holders go straight to
 * loadClass, and sectionState is written only once that suspended call completes.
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

internal suspend fun openClassAtSection(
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
    // If loading throws, the section write below never runs and sectionState keeps its previous
    // value.
    loadClass(classNavigation, activity, ownerId, database, cachedAtState, api, programme, detailState, selectedClassState, currentFixState, catalogState, row)
    // A null draft always forces "Overview" and ignores initialSection. A non-null draft passes
    // initialSection through unchanged, so "Forms" with a draft opens "Forms".
    writeSection(sectionState, if (draft == null) "Overview" else initialSection)
}
