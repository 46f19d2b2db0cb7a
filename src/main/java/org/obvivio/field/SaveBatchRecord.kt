/*
 * Queues a batch record for sync: the owner's current records in the programme go to
 * NativeQueue.dependencies, and saveForSync stores that result with the payload and base and
 * returns its string.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.NativeQueue
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

internal fun saveBatchRecord(
    db: FieldDatabase,
    owner: String,
    programme: Programme,
    kind: RecordKind,
    payload: JSONObject,
    base: String
): String {
    val fresh = db.records(owner, programme)
    return db.saveForSync(
        owner,
        programme,
        kind,
        payload,
        null,
        base,
        NativeQueue.dependencies(
            fresh,
            kind,
            payload,
            null
        )
    )
}
