/*
 * Turns signed attendance evidence into display rows and shows each one as a card that can open a
 * full-screen viewer. attendanceSheetRows merges server evidence from the detail JSON with local
 * evidence records. AttendanceSheetCard renders one such row. When the row is viewed, it fetches
 * the sheet bytes through loadAttendanceSheet and passes them to renderAttendancePage on a
 * background dispatcher. The page index the viewer keeps feeds back into each render, and the
 * returned page count drives its pager.
 */
package org.obvivio.field

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.DeliveryState
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

/**
 * Server rows come first, then local rows, so a sheet already known to the server is never listed
 * twice.
 */
internal fun attendanceSheetRows(detail: JSONObject, records: List<FieldRecord>): List<JSONObject> {
    // A blank evidenceType falls back to type, and a blank evidenceId falls back to id, so both
    // key spellings in the detail JSON are accepted.
    val server = rows(detail, "evidence").filter { btext(it, "evidenceType").ifBlank { btext(it, "type") } == "SignedAttendance" }
    val ids = server.map { btext(it, "evidenceId").ifBlank { btext(it, "id") } }.toSet()
    // Each server row is a fresh copy, so adding deliveryState and attachments leaves the detail
    // object unchanged. Attachments are taken from a local evidence record whose serverId matches,
    // when one exists.
    val serverRows = server.map { obj ->
        JSONObject(obj.toString()).put("deliveryState", "Synced").also { copy ->
            records.find { it.kind == RecordKind.EVIDENCE && it.serverId == btext(obj, "evidenceId").ifBlank { btext(obj, "id") } }
                ?.payload?.let { payload -> JSONObject(payload).optJSONArray("attachments")?.let { copy.put("attachments", it) } }
        }
    }
    // A local record is kept if it is not SYNCED, or if its serverId is missing from the server
    // ids. For example, a SYNCED record "e7" that the server also lists is dropped, while the same
    // record in any other state stays, carrying its state title and message.
    val unsynced = records.filter { it.kind == RecordKind.EVIDENCE && btext(JSONObject(it.payload), "evidenceType") == "SignedAttendance" && (it.state != DeliveryState.SYNCED || it.serverId !in ids) }
        .map { JSONObject(it.payload).put("deliveryState", it.state.title).put("message", it.message) }
    return serverRows + unsynced
}

/**
 * Returns the bitmap and the total page count; an image always counts as one page.
 */
internal fun renderAttendancePage(activity: Activity, bytes: ByteArray, page: Int): Pair<Bitmap, Int> {
    // Anything without a PDF header is decoded as an image.
    if (String(bytes.sliceArray(0 until minOf(5, bytes.size)), Charsets.US_ASCII) != "%PDF-") {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Halve the sample size until the longest side is at most 1800 px.
        var sample = 1
        // For a 5000×3000 image, 5000 > 1800 gives 2, 2500 > 1800 gives 4, and 1250 stops the
        // loop. The image is therefore decoded at about 1250×750.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1800) sample *= 2
        return (BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("This sheet is not a supported PDF or image.")) to 1
    }
    // PdfRenderer reads from a file descriptor, so the bytes go to a cache file that the finally
    // block deletes whether rendering succeeds or throws.
    val temp = File.createTempFile("attendance-preview-", ".pdf", activity.cacheDir)
    try {
        temp.writeBytes(bytes)
        ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                renderer.openPage(page.coerceIn(0, renderer.pageCount - 1)).use { pdfPage ->
                    val scale = 1600f / max(pdfPage.width, pdfPage.height)
                    // The longest side is scaled to 1600 px, so a 595×842 page becomes 1130×1600.
                    // The coerceAtLeast(1) calls keep createBitmap from receiving a zero
                    // dimension.
                    return Bitmap.createBitmap((pdfPage.width * scale).toInt().coerceAtLeast(1), (pdfPage.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888).also {
                        // A new bitmap starts transparent, and the page only draws its own
                        // content, so the white fill gives the sheet a paper background.
                        it.eraseColor(Color.WHITE)
                        pdfPage.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    } to renderer.pageCount
                }
            }
        }
    } finally { temp.delete() }
}

@Composable
internal fun AttendanceSheetCard(activity: Activity, db: FieldDatabase, owner: String, programme: Programme, row: JSONObject) {
    // Keying on the row's JSON text resets the dialog to closed whenever the row's content
    // changes.
    var opened by remember(row.toString()) { mutableStateOf(false) }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp)) {
            Text("Attendance sheet · ${btext(row, "deliveryState")}")
            if (btext(row, "notes").isNotBlank()) Text(btext(row, "notes"))
            OutlinedButton(onClick = { opened = true }) { Text("View") }
            if (btext(row, "message").isNotBlank()) Text(btext(row, "message"))
        }
    }
    // The viewer state lives inside the dialog content, so each opening starts a fresh load from
    // page 0.
    if (opened) Dialog(onDismissRequest = { opened = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        var bytes by remember { mutableStateOf<ByteArray?>(null) }
        var bitmap by remember { mutableStateOf<Bitmap?>(null) }
        var page by remember { mutableIntStateOf(0) }
        var pages by remember { mutableIntStateOf(1) }
        var error by remember { mutableStateOf("") }
        var retry by remember { mutableIntStateOf(0) }
        // Retry increments this key to rerun the load. The error is cleared first so the spinner
        // shows again.
        LaunchedEffect(retry) {
            error = ""
            try {
                bytes = loadAttendanceSheet(activity, row, db, owner, programme)
            } catch (e: Exception) {
                error = e.message ?: "Could not open this attendance sheet."
            }
        }
        // Nothing renders until bytes arrive. After that, every page change re-renders off the
        // main thread. An effect launched before the bytes arrived may read them and is cancelled
        // when its keys change; that cancellation is rethrown so that it is not shown as an error.
        LaunchedEffect(bytes, page) {
            val data = bytes ?: return@LaunchedEffect
            try {
                val (rendered, count) = withContext(Dispatchers.Default) { renderAttendancePage(activity, data, page) }
                bitmap = rendered
                pages = count
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "This sheet could not be rendered."
            }
        }
        Surface(Modifier.fillMaxSize().padding(12.dp)) {
            Column(Modifier.padding(12.dp)) {
                Row { Text("Attendance sheet", Modifier.weight(1f)); IconButton(onClick = { opened = false }) { Icon(Icons.Default.Close, null) } }
                // An error message takes precedence over the spinner, and the spinner only shows
                // while no bitmap exists yet.
                if (error.isNotBlank()) { Text(error); TextButton(onClick = { retry += 1 }) { Text("Retry") } } else if (bitmap == null) CircularProgressIndicator()
                bitmap?.let { Image(it.asImageBitmap(), "Attendance sheet page", Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit) }
                // The pager appears only for multi-page PDFs. The enabled flags keep page between
                // 0 and pages - 1.
                if (pages > 1) Row { TextButton(onClick = { page-- }, enabled = page > 0) { Text("Previous") }; Text("${page + 1} / $pages"); TextButton(onClick = { page++ }, enabled = page + 1 < pages) { Text("Next") } }
            }
        }
    }
}
