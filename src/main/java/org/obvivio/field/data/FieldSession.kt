package org.obvivio.field.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

// owner is "<programme>:<userId>"; a paused session must sign in again before it syncs.
data class FieldSession(
    val programme: Programme, val userId: Int, val owner: String, val username: String, val fullName: String,
    val token: String, val expiresAtEpochMilli: Long, val paused: Boolean
)

class FieldApiException(val status: Int, val code: String, override val message: String, val retryAfterMs: Long = 0) : Exception(message)

// Fails instead of truncating, so a cut-off reply or file is never taken as whole.
@Throws(IOException::class)
fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) return out.toByteArray()
        if (out.size() + read > limit) throw IOException("The download is larger than $limit bytes.")
        out.write(buffer, 0, read)
    }
}
