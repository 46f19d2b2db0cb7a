/*
 * Opens a class by handing its row and every shared state holder straight to loadClass. No section
 * state is touched here.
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

suspend fun openClass(
    row: JSONObject,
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
    catalogState: MutableState<JSONObject>
) {
    // classNavigation, the cache timestamp state and the other holders are forwarded unchanged, so
    // every result and every failure comes from loadClass alone.
    loadClass(classNavigation, activity, ownerId, database, cachedAtState, api, programme, detailState, selectedClassState, currentFixState, catalogState, row)
}
