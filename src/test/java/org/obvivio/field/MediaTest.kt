/*
 * Takes class media and signed attendance sheets from the picker or the camera, through the app's
 * local queue, to the portal's uploads, and checks how the stored copies are shown later. Saved
 * media stay on the device until app.sync(), which uploads the bytes and then the evidence record.
 * classEvidence and uploadSize read back from the portal's state what it ended up with. The last
 * test calls FieldApiClient directly to check which media addresses it will load.
 */
package org.obvivio.field

import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Class media and signed attendance sheets from the app's start, against the stand-in portal. The
// camera and the document picker are answered through the activity results the app asked for.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class MediaTest {
    @get:Rule(order = 0)
    val app = PortalRule()

    @get:Rule(order = 1)
    val compose = appRule()

    /**
     * The path is relative to the working directory, so the tests must run from the directory that
     * holds stubs.
     */
    private val sheet = File("stubs/uploads/attendance-sheet-1001.png").readBytes()

    /**
     * Evidence entries of one portal class, as a list of JSON objects in the portal's order.
     */
    private fun classEvidence(classId: Int) = app.portalClass(classId).getJSONArray("evidence").let { all ->
        (0 until all.length()).map(all::getJSONObject)
    }

    /**
     * Size in bytes the portal recorded for one upload; single throws if no upload, or more than
     * one, carries the id.
     */
    private fun uploadSize(uploadId: String) = app.portal.state().getJSONArray("uploads").let { all ->
        (0 until all.length()).map(all::getJSONObject).single { it.getString("uploadId") == uploadId }.getInt("size")
    }

    private fun viewSheet() {
        // The page image appears only once its bytes are loaded, so the wait ends on the image's
        // content description.
        compose.press("View")
        compose.waitUntil(15_000) { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Attendance sheet page"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPickedPhotoIsUploadedWithItsRecordAndTheGalleryShowsItSynced() {
        compose.openTool("Construction Safety – Batch A", 2, "Evidence")
        // Batch A's running class asks for two photos and one video.
        compose.waitFor("Required: 2 photos · 1 videos")
        compose.pick(app, "site.png", sheet)
        compose.press("Save Photo")
        compose.waitForSaved(app, RecordKind.EVIDENCE)
        compose.waitFor("Photo · Waiting to send")
        app.sync()
        val media = classEvidence(1003).single()
        assertEquals("Photo", media.getString("type"))
        // The upload keeps every byte of the picked file.
        assertEquals(sheet.size, uploadSize(media.getString("uploadId")))
        compose.press("Refresh class")
        compose.waitForIdle()
        compose.waitFor("Photo · Synced")
        // The portal's copy is shown as a picture, wider than the 40 dp icon that stands in for it.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().any { it.size.width > 40 } }
    }

    @Test
    fun aCameraPhotoIsTakenThroughTheFileProviderAndReachesThePortal() {
        compose.openTool("Construction Safety – Batch A", 2, "Evidence")
        // The camera button is the form's only one without a label.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        // The camera request must pass a content address for its output, so the photo is written
        // through the content resolver into the file the app handed out.
        compose.answer(null) { intent ->
            val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("content", output.scheme)
            app.context.contentResolver.openOutputStream(output)!!.use { it.write("camera-photo".toByteArray()) }
        }
        compose.press("Save Photo")
        compose.waitForSaved(app, RecordKind.EVIDENCE)
        app.sync()
        // "camera-photo" is 12 bytes, which is the size the portal must record.
        assertEquals("camera-photo".length, uploadSize(classEvidence(1003).single().getString("uploadId")))
    }

    @Test
    fun aSyncedPhotoDeletedHereIsRemovedFromThePortal() {
        compose.openTool("Construction Safety – Batch A", 2, "Evidence")
        compose.pick(app, "site.jpg", "picked-photo".toByteArray())
        compose.press("Save Photo")
        compose.waitFor("Photo · Waiting to send")
        app.sync()
        val mediaId = classEvidence(1003).single().getInt("mediaId")
        compose.press("Delete")
        compose.waitForSaved(app, RecordKind.MEDIA_DELETE)
        // The Delete button goes away once the delete is queued.
        compose.waitUntil(15_000) { !compose.shown("Delete") }
        app.sync()
        assertEquals(emptyList<JSONObject>(), classEvidence(1003))
        val receipts = app.portal.state().getJSONArray("receipts")
        // Exactly one MEDIA_DELETE reached the portal, and it names the mediaId the portal gave
        // the photo.
        val delete = (0 until receipts.length()).map { receipts.getJSONObject(it).getJSONObject("request") }.single { it.getString("kind") == "MEDIA_DELETE" }
        assertEquals(mediaId, delete.getJSONObject("payload").getInt("mediaId"))
    }

    @Test
    fun aSignedSheetOpensFromItsStoredFileAndIsUploaded() {
        compose.openTool("Construction Safety – Batch A", 2, "Attendance sheet")
        compose.pick(app, "sheet.png", sheet)
        compose.press("Save SignedAttendance")
        compose.waitForSaved(app, RecordKind.EVIDENCE)
        compose.waitFor("Attendance sheet · Waiting to send")
        // The sheet opens before any sync, so it comes from the file stored on the device.
        viewSheet()
        app.sync()
        val uploaded = classEvidence(1003).single()
        assertEquals("SignedAttendance", uploaded.getString("type"))
        assertEquals(sheet.size, uploadSize(uploaded.getString("uploadId")))
    }

    @Test
    fun aPortalSheetViewedOnceOpensAgainOffline() {
        compose.openTool("Construction Safety – Batch A", 0, "Attendance sheet")
        compose.waitFor("Attendance sheet · Synced")
        viewSheet()
        // The only clickable node inside the dialog is pressed to leave the viewer before the
        // device goes offline.
        compose.onNode(hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        // The device goes offline, so no failed connection sends later tests to the cache.
        @Suppress("DEPRECATION")
        shadowOf(compose.activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.portal.close()
        // With no network and the portal closed, the page can only come from the copy kept when it
        // was first viewed.
        viewSheet()
    }

    @Test
    fun mediaOffThePortalsUploadsIsRefused() {
        val api = FieldApiClient(app.context).apply { login(Programme.UPBOCW, "trainer", "field-pass") }
        val file = "/Uploads/seed/1001/attendance-sheet-1001.png"
        // A path under the portal's uploads loads, and its byte count matches the file in stubs.
        assertEquals(sheet.size, api.image(Programme.UPBOCW, file).size)
        val otherHost = app.portal.baseUrl.replace("127.0.0.1", "localhost") + file
        assertEquals("Unsupported media address.", assertThrows(IllegalArgumentException::class.java) { api.image(Programme.UPBOCW, otherHost) }.message)
        // A portal path outside the uploads is refused because of its path.
        assertEquals("Unsupported media path.", assertThrows(IllegalArgumentException::class.java) { api.image(Programme.UPBOCW, "/MobileApi/FieldApi.ashx") }.message)
    }
}
