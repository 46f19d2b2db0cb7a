/*
 * Forwards a chosen class object to loadClass, passing the same collaborators and state holders
 * with the class moved to the last argument. Results arrive through the passed states, such as
 * detail, selected, gps and catalog, rather than through a return value.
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

internal suspend fun nativeTrainingWorkspaceClassLoad(
    row: JSONObject,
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
    catalog: MutableState<JSONObject>,
) {
    // This suspends until loadClass returns, so callers continue only after the class load
    // completes.
    loadClass(
        classNavigation,
        activity,
        owner,
        db,
        cachedAt,
        api,
        programme,
        detail,
        selected,
        gps,
        catalog,
        row
    )
}
