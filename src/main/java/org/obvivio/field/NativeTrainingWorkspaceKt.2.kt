/*
 * Holds one suspend step for opening a class in the training workspace. It fetches class details,
 * then writes them into Compose state.
 */
@file:JvmName("NativeTrainingWorkspaceKt")

package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONArray
import org.json.JSONObject

// Loads a class's details, selects the class and clears the GPS fix; with class navigation
// the class's entry in the catalog list is replaced by the selected record.
internal suspend fun `NativeTrainingWorkspace$loadClass`(classNavigation: Boolean, activity: Activity, owner: String, db: FieldDatabase, cachedAt: MutableLongState, api: FieldApiClient, programme: Programme, detail: MutableState<JSONObject>, selected: MutableState<JSONObject?>, gps: MutableState<CaptureFix?>, catalog: MutableState<JSONObject>, row: JSONObject) {
    // The key is built from the id, so class 42 reads under "native-class-42"; optInt sends
    // batchId 0 when the row has none.
    val id=row.number("classId","id"); val params=JSONObject().put("classId",id).put("batchId",row.optInt("batchId")); val key="native-class-$id"
    val d=`NativeTrainingWorkspace$read`(activity, owner, db, cachedAt, api, programme, "class_details", params, key)
    // When the response has no "class" object, the catalog row itself becomes the selection; the
    // fix from the previous class is dropped.
    detail.value=d; selected.value=d.optJSONObject("class") ?: row; gps.value=null
    // Assigning a rebuilt copy, rather than mutating the old object, gives state observers a new
    // value; selected.value is non-null because it was just set.
    if(classNavigation)catalog.value=JSONObject(catalog.value.toString()).put("classes",JSONArray(catalog.value.rows("classes").map{if(it.number("classId","id")==id) selected.value!! else it}))
}
