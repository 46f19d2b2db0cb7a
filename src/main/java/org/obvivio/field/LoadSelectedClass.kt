/*
 * Loads the currently selected class by passing every shared Compose state holder straight through
 * to loadClass. The selected JSON object itself is added as the final argument.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun loadSelectedClass(
    classNavigation: Boolean,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject>,
    selected: MutableState<JSONObject?>,
    gps: MutableState<CaptureFix?>,
    catalog: MutableState<JSONObject>
) {
    // Callers must set selected first: a null selection throws here, before loadClass runs.
    loadClass(classNavigation, activity, owner, db, cachedAt, api, programme, detail, selected, gps, catalog, selected.value!!)
}
