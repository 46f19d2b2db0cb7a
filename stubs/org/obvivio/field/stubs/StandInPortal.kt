// The stand-in portal: a small working stand-in for the portal's field API, used by tests and the
// app's start because the real portal can't be had. It serves POST /MobileApi/FieldApi.ashx
// (login, logout, bootstrap, class_details, reports, upload, sync) and GET /Uploads/... on
// 127.0.0.1, checks passwords and bearer tokens, and keeps its data in memory, seeded from
// stubs/seed.json.
package org.obvivio.field.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class StandInPortal(seed: File = File("stubs/seed.json")) : AutoCloseable {
    private val lock = Any()
    private val data = PortalData(seed)
    private val tokens = HashMap<String, Pair<Int, Instant>>()
    private val receipts = LinkedHashMap<String, JSONObject>()
    private var server: HttpServer? = null

    /** When set, the next "sync" that succeeds is applied and stored, then its connection is closed with no reply. */
    @Volatile
    var dropNextSyncReply: Boolean = false

    /** When positive, the next "sync" is refused with 503 and this Retry-After in seconds, and nothing is applied. */
    @Volatile
    var busyForSeconds: Int = 0

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "The stand-in portal is not started." }.address.port}"

    fun start(): StandInPortal = apply {
        check(server == null) { "The stand-in portal is already started." }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/MobileApi/FieldApi.ashx") { serve(it) { exchange -> api(exchange) } }
            createContext("/Uploads/") { serve(it) { exchange -> file(exchange) } }
            start()
        }
    }

    /** Every token issued so far is refused from now on. */
    fun revokeTokens() = synchronized(lock) { tokens.clear() }

    /** A deep copy of the batches, classes (with their details), participants, uploads and receipts held now. */
    fun state(): JSONObject = synchronized(lock) { JSONObject(data.state().put("receipts", JSONArray(receipts.values)).toString()) }

    override fun close() {
        server?.stop(0)
        server = null
    }

    private class Reply(val status: Int, val contentType: String, val body: ByteArray, val retryAfter: Int = 0)

    // Runs a handler under the lock; a null reply closes the connection before any header, so the
    // app gets no answer at all.
    private fun serve(exchange: HttpExchange, handler: (HttpExchange) -> Reply?) {
        try {
            val reply = try {
                synchronized(lock) { handler(exchange) }
            } catch (error: Exception) {
                val failure = error as? PortalError ?: PortalError(500, "SERVER_ERROR", "The portal could not process this request.")
                json(failure.status, JSONObject().put("ok", false).put("code", failure.code).put("message", failure.message))
            } ?: return
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            if (reply.retryAfter > 0) exchange.responseHeaders.set("Retry-After", reply.retryAfter.toString())
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    private fun json(status: Int, body: JSONObject) = Reply(status, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun api(exchange: HttpExchange): Reply? {
        if (exchange.requestMethod != "POST") reject(405, "METHOD_NOT_ALLOWED", "Use POST for the field API.")
        val input = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
            ?: reject(400, "BAD_REQUEST", "The request is not valid JSON.")
        if (input.optString("programme") != "UPBOCW") reject(400, "UNSUPPORTED_PROGRAMME", "This portal serves the UPBOCW programme only.")
        val action = input.optString("action")
        if (action == "sync" && busyForSeconds > 0) {
            val body = JSONObject().put("ok", false).put("code", "BUSY").put("message", "The portal is busy. Try again later.")
            return Reply(503, "application/json; charset=utf-8", body.toString().toByteArray(), busyForSeconds).also { busyForSeconds = 0 }
        }
        val result = if (action == "login") login(input) else {
            val token = bearer(exchange)
            val userId = userFor(token)
            when (action) {
                "logout" -> JSONObject().also { tokens.remove(token) }
                "bootstrap" -> data.bootstrap(userId)
                "class_details" -> data.details(userId, input.optInt("classId"), input.optInt("batchId"))
                "reports" -> JSONObject().put("reports", data.reports(userId))
                "upload" -> data.upload(input)
                "sync" -> sync(userId, input)
                else -> reject(400, "UNKNOWN_ACTION", "The portal does not offer the action \"$action\".")
            }
        }
        if (action == "sync" && dropNextSyncReply) {
            dropNextSyncReply = false
            return null
        }
        return json(200, JSONObject().put("ok", true).put("data", result.put("serverTime", Instant.now().toString())))
    }

    // 403, not 401: the JDK client that runs the app here drops the body of a 401 to a streamed POST,
    // and the trainer must see this message.
    private fun login(input: JSONObject): JSONObject {
        val account = data.accounts.firstOrNull {
            it.getString("username") == input.optString("username").trim() && it.getString("password") == input.optString("password")
        } ?: reject(403, "INVALID_CREDENTIALS", "The username or password is incorrect.")
        val token = randomToken()
        val expiresAt = Instant.now().plus(12, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        tokens[token] = account.getInt("userId") to expiresAt
        return JSONObject().put("userId", account.getInt("userId")).put("token", token)
            .put("username", account.getString("username")).put("fullName", account.getString("fullName"))
            .put("expiresAt", expiresAt.toString())
    }

    private fun bearer(exchange: HttpExchange): String =
        exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()

    private fun userFor(token: String): Int {
        val session = tokens[token]?.takeIf { it.second.isAfter(Instant.now()) }
        return session?.first ?: reject(401, "SIGN_IN_REQUIRED", "Sign in again to continue.")
    }

    // A requestId is applied once; a repeat (a retry, or a check after a lost reply) gets the same ack.
    private fun sync(userId: Int, input: JSONObject): JSONObject {
        val requestId = input.optString("requestId")
        if (requestId.isBlank() || input.optString("recordId").isBlank()) reject(400, "BAD_REQUEST", "The record has no recordId or requestId.")
        val ack = receipts[requestId]?.getJSONObject("ack") ?: data.applySync(userId, input).also { ack ->
            val request = JSONObject(input.toString())
            listOf("action", "programme", "appId", "deviceId", "protocolVersion").forEach(request::remove)
            receipts[requestId] = JSONObject().put("requestId", requestId).put("userId", userId).put("request", request).put("ack", ack)
        }
        return JSONObject(ack.toString())
    }

    private fun file(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "GET") reject(405, "METHOD_NOT_ALLOWED", "Use GET for files.")
        userFor(bearer(exchange))
        val upload = data.uploads.values.firstOrNull { it.path == exchange.requestURI.path }
            ?: reject(404, "NOT_FOUND", "This file is not on the portal.")
        return Reply(200, upload.info.getString("mimeType"), upload.bytes)
    }
}
