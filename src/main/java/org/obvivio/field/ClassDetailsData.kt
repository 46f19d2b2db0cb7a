/*
 * Requests class details for a class id and the row's batch id.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.json.JSONObject

/**
 * optInt makes a missing batchId send 0.
 */
fun classDetailsData(api: FieldApiClient, programme: Programme, id: Int, row: JSONObject) = api.request(programme, "class_details", JSONObject().put("classId", id).put("batchId", row.optInt("batchId")))
