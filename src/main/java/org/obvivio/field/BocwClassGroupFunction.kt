/*
 * Exposes bocwClassGroup as a function value that takes a JSONObject candidate.
 */
package org.obvivio.field

import org.json.JSONObject

internal object BocwClassGroupFunction : (JSONObject) -> String {
    override fun invoke(candidate: JSONObject): String = bocwClassGroup(candidate)
}
