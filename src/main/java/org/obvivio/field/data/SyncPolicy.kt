package org.obvivio.field.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SyncPolicy {
    // This build syncs the UPBOCW programme only.
    fun allowed(programme: Programme, live: Boolean): Boolean = live && programme == Programme.UPBOCW

    // The same record revision always gets the same id, so the portal can tell a resend from new work.
    fun requestId(recordId: String, revision: Int): String =
        UUID.nameUUIDFromBytes("$recordId/$revision".toByteArray()).toString()

    fun acceptsAck(recordId: String, revision: Int, ackRecordId: String, ackRevision: Int): Boolean =
        recordId == ackRecordId && revision == ackRevision
}

// One claimed outbox revision; attachments are the stored descriptors whose bytes go up before the request.
data class PendingChange(
    val owner: String, val programme: Programme, val recordId: String, val revision: Int,
    val request: JSONObject, val attachments: JSONArray, val attempts: Int, val leaseToken: String
)
