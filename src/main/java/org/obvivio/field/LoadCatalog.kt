/*
 * Fetches the reports catalog through read and stores it in catalog state.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun loadCatalog(activity: Activity, owner: String, db: FieldDatabase, cachedAt: MutableLongState, api: FieldApiClient, programme: Programme, catalog: MutableState<JSONObject?>) {
    // read's result is cast to JSONObject, and anything else makes the cast throw before catalog
    // changes.
    catalog.value = read(activity, owner, db, cachedAt, api, programme, "reports", JSONObject(), "native-reports") as JSONObject
}
