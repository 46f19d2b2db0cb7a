/*
 * Asks the database whether this owner may reconcile the saved record's id.
 */
package org.obvivio.field

import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord

internal fun reconcileAllowed(db: FieldDatabase, owner: String, saved: FieldRecord) = db.canReconcile(owner, saved.id)
