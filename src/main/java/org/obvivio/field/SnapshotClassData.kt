/*
 * Snapshots class JSON as a string under a key built from the class id.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

fun snapshotClassData(db: FieldDatabase, owner: String, id: Int, data: JSONObject) = db.snapshot(owner, "native-class-$id", data.toString())
