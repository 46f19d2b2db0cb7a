/*
 * Loads the programme's bootstrap workspace through readWorkspace, with an empty JSON input and
 * the native-bootstrap tag, and stores the result in catalog.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

suspend fun loadCatalog(
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    catalog: MutableState<JSONObject>
) {
    // Assigned only after readWorkspace returns, so if it throws, catalog keeps its previous
    // value.
    catalog.value =
        readWorkspace(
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
