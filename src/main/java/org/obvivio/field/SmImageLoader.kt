/*
 * Turns a remote image path into a Compose bitmap, reusing a locally stored attachment where
 * possible. The attachment descriptor comes from the caller first, then from a snapshot saved
 * under a hash of the path, and only otherwise from a download that is saved to the attachment
 * store and recorded as a new snapshot. All of this, including decoding, runs on the IO
 * dispatcher.
 */
package org.obvivio.field

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun loadImage(
    activity: Activity, path: String, descriptor: JSONObject?, db: FieldDatabase,
    installation: String, full: Boolean, programme: Programme = Programme.SM
): ImageBitmap? = withContext(Dispatchers.IO) {
    val store = FieldAttachmentStore(activity)
    // Cache key is the hex SHA-256 of the remote path
    val key = "sm-image-" + MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
        .joinToString("") { "%02x".format(it) }
    // Recording the snapshot after a download lets later calls for the same path skip the
    // download; paths starting with "Uploads/" in any case gain a leading slash, so
    // "uploads/a.jpg" is requested as "/uploads/a.jpg".
    val stored = descriptor ?: db.snapshot(installation, key)?.let { JSONObject(it.first) }
        ?: store.save(
            ByteArrayInputStream(
                FieldApiClient(activity).image(programme, if (path.startsWith("Uploads/", true)) "/$path" else path)
            ),
            "Photo", "image/jpeg", "thumbnail.jpg"
        ).also { db.snapshot(installation, key, it.toString()) }
    // A thumbnail decodes at a sample size of 4, so a 4000x3000 photo becomes about 1000x750; the
    // result is null when the stream cannot be decoded.
    store.open(stored).use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = if (full) 1 else 4 })?.asImageBitmap() }
}
