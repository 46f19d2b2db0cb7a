/*
 * Refreshes the training workspace depending on whether a class is selected. With a selection, it
 * reloads that class through loadClass and the shared state holders. Without one, it re-reads the
 * bootstrap catalogue into catalog.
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

internal suspend fun nativeTrainingWorkspaceSelectionLoad(
    selected: MutableState<JSONObject?>,
    classNavigation: Boolean,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    detail: MutableState<JSONObject>,
    gps: MutableState<CaptureFix?>,
    catalog: MutableState<JSONObject>,
) {
    if (selected.value != null) {
        // The non-null assertion depends on selected still holding a value when it is read again
        // after the null check.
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
            selected.value!!
        )
    } else {
        // Without a selection, detail and gps stay untouched, and only the catalogue is replaced
        // by the bootstrap workspace.
        catalog.value = readWorkspace(
            activity,
            owner,
            db,
            cachedAt,
            api,
            programme,
            "bootstrap",
            JSONObject(),
            "native-bootstrap"
        )
    }
}
