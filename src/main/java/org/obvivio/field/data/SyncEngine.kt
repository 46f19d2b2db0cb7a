package org.obvivio.field.data

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Sends one owner's outbox to the portal: the attachments first, then the stored request, and
// settles each claimed revision with the state its outcome calls for.
class SyncEngine(
    context: Context,
    private val db: FieldDatabase = FieldDatabase(context),
    private val sessions: FieldSessionStore = FieldSessionStore(context),
    private val api: FieldApiClient = FieldApiClient(context, sessions),
    private val store: FieldAttachmentStore = FieldAttachmentStore(context),
) {
    private enum class Outcome { SYNCED, RETRY, SIGN_IN, REJECTED, UNCERTAIN, LOST }

    suspend fun send(owner: String, programme: Programme) = withContext(Dispatchers.IO) {
        while (true) {
            val change = db.claimNext(owner, programme) ?: break
            // After a sign-in loss nothing more can be sent until the trainer signs in again; a portal
            // that asks to wait, or can't be reached, is the same for every record: the rest wait
            // for the next run.
            if (deliver(change).first in setOf(Outcome.SIGN_IN, Outcome.RETRY)) break
        }
    }

    // Resends the held request of an uncertain record; the portal answers a request it already has
    // with its existing receipt.
    suspend fun reconcile(owner: String, id: String): String = withContext(Dispatchers.IO) {
        val change = db.prepareReconciliation(owner, id) ?: return@withContext "This record has no request waiting for a receipt check."
        val (outcome, message) = deliver(change)
        when (outcome) {
            Outcome.SYNCED -> "The portal confirmed its receipt of this request. The record is synced."
            Outcome.RETRY -> "The portal could not be reached. The request is queued again: $message"
            Outcome.SIGN_IN -> "Sign in again to check this request."
            Outcome.REJECTED -> "The portal refused this request: $message"
            Outcome.UNCERTAIN -> "The portal still gave no reply. Check the receipt again later."
            Outcome.LOST -> "This request is being sent by another sync. Check again shortly."
        }
    }

    private fun deliver(change: PendingChange): Pair<Outcome, String> {
        val token = sessions.current(change.programme)?.token.orEmpty()
        var sent = false
        return try {
            for (index in 0 until change.attachments.length()) upload(change, change.attachments.getJSONObject(index))
            db.touchLease(change)
            sent = true
            val ack = api.request(change.programme, "sync", change.request)
            (if (db.acknowledge(change, ack)) Outcome.SYNCED else Outcome.LOST) to ""
        } catch (e: FieldApiException) {
            when {
                e.status == 401 -> {
                    db.fail(change, DeliveryState.AUTH_REQUIRED, e.message)
                    sessions.pause(change.programme, token)
                    Outcome.SIGN_IN to e.message
                }
                e.status == 429 || e.status >= 500 -> {
                    db.fail(change, DeliveryState.PENDING, e.message, retryAt(change, e.retryAfterMs))
                    Outcome.RETRY to e.message
                }
                else -> {
                    db.fail(change, DeliveryState.NEEDS_REVIEW, e.message, definiteRejection = true)
                    Outcome.REJECTED to e.message
                }
            }
        } catch (e: IOException) {
            // A request that could not even connect was never received. Once it may have been,
            // only a check of the portal's receipt can settle it.
            if (!sent || e is ConnectException || e is UnknownHostException || e is NoRouteToHostException) {
                val message = "The portal could not be reached. Sending will be tried again."
                db.fail(change, DeliveryState.PENDING, message, retryAt(change, 0))
                Outcome.RETRY to message
            } else {
                db.fail(change, DeliveryState.NEEDS_REVIEW, "No reply came from the portal. Check its receipt before changing this record.")
                Outcome.UNCERTAIN to e.message.orEmpty()
            }
        } catch (e: Exception) {
            val message = e.message ?: "The portal's reply could not be used."
            if (sent) db.fail(change, DeliveryState.NEEDS_REVIEW, message)
            else db.fail(change, DeliveryState.NEEDS_REVIEW, message, definiteRejection = true)
            (if (sent) Outcome.UNCERTAIN else Outcome.REJECTED) to message
        }
    }

    private fun upload(change: PendingChange, attachment: JSONObject) {
        val data = store.open(attachment).use { it.readBytes() }
        api.request(change.programme, "upload", JSONObject()
            .put("uploadId", attachment.getString("uploadId"))
            .put("kind", attachment.getString("kind"))
            .put("name", attachment.optString("name"))
            .put("mimeType", attachment.optString("mimeType"))
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
    }

    // The portal's Retry-After when it gave one, else a delay that doubles with each attempt, up to an hour.
    private fun retryAt(change: PendingChange, retryAfterMs: Long): Long {
        val backoff = minOf(3_600_000L, 30_000L shl minOf(change.attempts - 1, 7))
        return System.currentTimeMillis() + if (retryAfterMs > 0) retryAfterMs else backoff
    }
}
