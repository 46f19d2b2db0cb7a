/*
 * Returns a lambda that groups each JSON item by classGroup under this programme.
 */
package org.obvivio.field

import org.obvivio.field.data.Programme
import org.json.JSONObject

internal fun classGroupFor(programme: Programme) = { item: JSONObject -> classGroup(programme, item) }
