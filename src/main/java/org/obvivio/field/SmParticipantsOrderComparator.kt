/*
 * Sorts JSON objects by their key's index in order. Keys missing from order get Int.MAX_VALUE, so
 * they sort last and tie with each other.
 */
package org.obvivio.field

import org.json.JSONObject

class SmParticipantsOrderComparator(
    private val order: List<String>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val av = order.indexOf(a.optString("key")).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bv = order.indexOf(b.optString("key")).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return av.compareTo(bv)
    }
}
