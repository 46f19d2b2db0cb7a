/*
 * Talks to a JSON-over-HTTP field service and downloads portal media, with sessions and the device
 * id held by FieldSessionStore. Login saves the returned session. Request needs a current,
 * unpaused session. Both go through call, which posts an envelope naming the action, programme,
 * app, device and protocol version. Any non-2xx status, unparsable body or missing ok flag becomes
 * a FieldApiException. On success call returns the data object and records the server's clock.
 * Image fetches bytes only from the portal's own upload paths with the bearer token.
 */
package org.obvivio.field.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import org.json.JSONObject

class FieldApiClient(
    context: Context,
    private val sessions: FieldSessionStore = FieldSessionStore(context),
    private val endpoint: String = ENDPOINT,
    private val requestTimeoutMillis: Int = 45_000,
) {
    fun login(programme: Programme, username: String, password: String): FieldSession {
        // No bearer token is sent here. The username is trimmed but the password is sent as given.
        val data = call(programme, "login", JSONObject()
            .put("username", username.trim()).put("password", password), session = null)
        return sessions.save(programme, data)
    }

    /** Legacy token exchange is not supported and always fails. */
    @Suppress("unused")
    fun exchangeSm(legacyToken: String, ownerOverride: String? = null): FieldSession {
        throw IllegalArgumentException("Failed requirement.")
    }

    fun logout(programme: Programme) {
        // With no current session this returns without any network call.
        val session = sessions.current(programme) ?: return
        // If this call throws, the clear below is skipped and the session remains stored.
        call(programme, "logout", JSONObject(), session)
        sessions.clear(programme, session.token)
    }

    fun request(programme: Programme, action: String, input: JSONObject = JSONObject()): JSONObject {
        val session = sessions.current(programme)
            ?: throw FieldApiException(401, "SIGN_IN_REQUIRED", "Sign in to synchronize this workspace.")
        // A paused session gets the same 401 code as a missing one, so callers can handle both
        // alike.
        if (session.paused) throw FieldApiException(401, "SIGN_IN_REQUIRED", "Sign in again to resume synchronization.")
        return call(programme, action, input, session)
    }

    @Throws(IOException::class)
    fun image(programme: Programme, path: String, limit: Int = 5_242_880): ByteArray {
        // The limit must be between 1 byte and 20 MiB; the default is 5 MiB.
        require(limit in 1..(20 * 1024 * 1024))
        val portal = URL(PORTAL)
        // "~/Uploads/a.jpg" becomes "<portal>/Uploads/a.jpg", and "/x" is appended to the portal;
        // anything else is parsed as an absolute URL.
        val absolute = when {
            path.startsWith("~/") -> "$PORTAL/${path.drop(2)}"
            path.startsWith("/") -> "$PORTAL$path"
            else -> path
        }
        val url = URL(absolute)
        // Only the portal's own scheme, host and port, with no user info, is accepted, so the
        // bearer token goes only to that host.
        val allowed = url.protocol == portal.protocol && url.host.equals(portal.host, ignoreCase = true) &&
            (if (url.port == -1) url.defaultPort else url.port) == (if (portal.port == -1) portal.defaultPort else portal.port) &&
            url.userInfo == null
        require(allowed) { "Unsupported media address." }
        require(url.path.startsWith("/Uploads/", ignoreCase = true) || url.path == "/MobileApi/FieldFile.ashx") {
            "Unsupported media path."
        }
        val session = sessions.current(programme)
            ?: throw IllegalStateException("Sign in to download media.")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                // A redirect is not followed; its 3xx status falls into the non-200 error below.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer ${session.token}")
                setRequestProperty("X-App-Id", "YOUR_APP_ID")
                setRequestProperty("X-Device-Id", sessions.deviceId())
            }
            if (connection.responseCode != 200) throw IllegalStateException("Media could not be downloaded.")
            connection.inputStream.use { it.readBytesLimited(limit) }
        } finally {
            connection.disconnect()
        }
    }

    internal fun call(
        programme: Programme,
        action: String,
        input: JSONObject,
        session: FieldSession?,
    ): JSONObject {
        // If SyncPolicy does not allow the programme, require throws IllegalArgumentException
        // before any connection is opened.
        require(SyncPolicy.allowed(programme, true))
        // Copying leaves the caller's object untouched, and the envelope keys overwrite any
        // same-named keys in the input.
        val body = JSONObject(input.toString())
            .put("action", action)
            .put("programme", programme.name)
            .put("appId", "YOUR_APP_ID")
            .put("deviceId", sessions.deviceId())
            .put("protocolVersion", 1)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                // The connect timeout is capped at 15 s: 45000 gives connect 15000 and read 45000,
                // while 10000 gives 10000 for both.
                connectTimeout = minOf(15_000, requestTimeoutMillis); readTimeout = requestTimeoutMillis
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                if (session != null) setRequestProperty("Authorization", "Bearer ${session.token}")
            }
            val bytes = body.toString().toByteArray()
            // The 8 MiB limit is checked on the encoded UTF-8 bytes before anything is written.
            if (bytes.size > 8_388_608) {
                throw IllegalArgumentException("This submission is too large. Attach files through the upload control.")
            }
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing error stream yields an empty string, which fails to parse and leaves json
            // null.
            val raw = stream?.use { it.readBytesLimited(8_388_608).decodeToString() }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            val retryAfter = parseRetryAfter(connection.getHeaderField("Retry-After"))
            // Even a 200 response throws when ok is absent or false; the exception then carries
            // status 200.
            if (status !in 200..299 || json == null || !json.optBoolean("ok")) {
                throw FieldApiException(
                    status = status,
                    code = json?.optString("code")?.ifBlank { null } ?: "HTTP_$status",
                    message = json?.optString("message")?.ifBlank { null }
                        ?: when (status) {
                            401 -> "Sign in again to resume synchronization."
                            404 -> "Publish the updated website to enable the new mobile service."
                            else -> "The service could not process this request (HTTP $status)."
                        },
                    retryAfterMs = retryAfter,
                )
            }
            // A missing data object becomes an empty one; serverTime is saved only when non-blank.
            return (json.optJSONObject("data") ?: JSONObject())
                .also { data -> data.optString("serverTime").takeIf { it.isNotBlank() }?.let { sessions.saveServerClock(programme, it) } }
        } finally { connection.disconnect() }
    }

    companion object {
        // The portal's base URL is one setting, the JVM property field.portal.
        val PORTAL: String get() = System.getProperty("field.portal", "https://portal.example").trimEnd('/')
        /**
         * Recomputed on each read, so it follows later changes to the property.
         */
        val ENDPOINT: String get() = "$PORTAL/MobileApi/FieldApi.ashx"

        /**
         * Returns milliseconds. A seconds value is clamped to 0..86400 and multiplied by 1000, so
         * "120" gives 120000. An RFC 1123 date gives its distance from now, where a past date
         * gives 0. Null, blank or unparsable values give 0.
         */
        fun parseRetryAfter(value: String?, now: Long = System.currentTimeMillis()): Long {
            val raw = value ?: return 0
            if (raw.isBlank()) return 0
            raw.toLongOrNull()?.let { return it.coerceIn(0L, 24L * 60 * 60) * 1000 }
            return runCatching {
                (ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
                    .toEpochMilli() - now).coerceIn(0L, 24L * 60 * 60 * 1000)
            }.getOrDefault(0L)
        }
    }
}
