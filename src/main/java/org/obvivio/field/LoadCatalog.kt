/*
 * Fetches the reports catalog through readWorkspace and stores it in catalog state.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun loadReports(activity: Activity, owner: String, db: FieldDatabase, cachedAt: MutableLongState, api: FieldApiClient, programme: Programme, catalog: MutableState<JSONObject>) {
    catalog.value = readWorkspace(activity, owner, db, cachedAt, api, programme, "reports", JSONObject(), "native-reports")
}

/*
 * Loads the programme's bootstrap workspace through readWorkspace, with an empty JSON input and
 * the native-bootstrap tag, and stores the result in catalog.
 */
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
