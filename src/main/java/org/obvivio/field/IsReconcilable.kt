/*
 * Asks the database whether this owner's record, looked up by id, can be reconciled.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord

internal fun isReconcilable(
    db: FieldDatabase,
    owner: String,
    record: FieldRecord
): Boolean = db.canReconcile(
    owner,
    record.id
)
