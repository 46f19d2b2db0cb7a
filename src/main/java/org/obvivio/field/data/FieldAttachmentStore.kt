/*
 * Importing resolves a name and a MIME type for the picked URI, copies its bytes through save, and
 * then checks a video's length on that local copy, deleting the copy if it is too long. Save puts
 * the bytes in the attachments folder under a fresh random name and describes them in a
 * JSONObject. Open reads them back from the descriptor's path alone, so a descriptor keeps working
 * after the app restarts.
 */
package org.obvivio.field.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.util.UUID
import org.json.JSONObject

// Copies each imported or downloaded file into app storage. The descriptor is self-contained, so it
// can be stored in a record or snapshot and opened again later; uploadId names the bytes for the portal.
class FieldAttachmentStore(private val context: Context) {
    /**
     * The folder is not created here; save creates it the first time it is needed.
     */
    private val folder = File(context.filesDir, "attachments")

    fun import(uri: Uri, kind: String, maxDurationSeconds: Int?): JSONObject {
        val resolver = context.contentResolver
        // Falls back to the URI's last path segment, then to "attachment", when the query returns
        // null, no row or a null name.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "attachment"
        // An unknown type becomes application/octet-stream, so the video length check below is
        // skipped for it.
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val input = resolver.openInputStream(uri) ?: throw IllegalArgumentException("The selected file could not be opened.")
        val descriptor = input.use { save(it, kind, mimeType, name) }
        // The duration is read from the copied file, after the copy. A missing or unreadable
        // duration lets the video through.
        if (maxDurationSeconds != null && mimeType.startsWith("video/")) {
            val millis = MediaMetadataRetriever().run {
                try { setDataSource(descriptor.getString("path")); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() } finally { release() }
            }
            // With a 60 s limit, 60,000 ms is kept and 60,500 ms is deleted and rejected.
            if (millis != null && millis > maxDurationSeconds * 1000L) {
                File(descriptor.getString("path")).delete()
                throw IllegalArgumentException("Choose a video of $maxDurationSeconds seconds or less.")
            }
        }
        return descriptor
    }

    fun save(input: InputStream, kind: String, mimeType: String, name: String): JSONObject {
        val uploadId = UUID.randomUUID().toString()
        // Throws IllegalStateException when the folder is neither present nor creatable.
        check(folder.isDirectory || folder.mkdirs())
        val file = File(folder, uploadId)
        file.outputStream().use { input.copyTo(it) }
        // Only the text after the last '/' is kept, so "DCIM/clip.mp4" is stored as "clip.mp4".
        // The size is measured after writing.
        return JSONObject().put("uploadId", uploadId).put("kind", kind).put("name", name.substringAfterLast('/'))
            .put("mimeType", mimeType).put("path", file.absolutePath).put("size", file.length())
    }

    fun open(descriptor: JSONObject): InputStream = File(descriptor.getString("path")).inputStream()
}
