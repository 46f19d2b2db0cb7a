/*
 * Shows a hosted page for a named screen inside a WebView. A LaunchedEffect fetches a handoff URL
 * from the gateway off the main thread; once it arrives, a WebView is built that clears cookies
 * and then loads that URL. ChromeWebClient parks each WebView request for location,
 * camera/microphone or a file in Compose state and then starts an activity-result launcher, whose
 * result handler answers the parked callback and clears the state. ErrorWebViewClient writes load
 * failures into the shared error state, and on disposal any pending callback is refused and the
 * WebView is destroyed.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SmWebScreen(activity: Activity, gateway: ProgramGateway, screen: String, batchId: Int = 0, day: Int = 0) {
    // Keyed on screen, batch and day, so a change in any of them resets the URL to empty, which
    // removes the WebView and shows the progress bar until the new fetch finishes.
    var handoff by remember(screen, batchId, day) { mutableStateOf("") }
    // Held as a MutableState object rather than only delegated, so ErrorWebViewClient can write
    // into it; the media, chooser and geo states below follow the same pattern for
    // ChromeWebClient.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    var browser by remember { mutableStateOf<WebView?>(null) }
    val mediaRequestState = remember { mutableStateOf<PermissionRequest?>(null) }
    var mediaRequest by mediaRequestState
    val chooserState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var chooser by chooserState
    val geoState = remember { mutableStateOf<Pair<String, GeolocationPermissions.Callback>?>(null) }
    var geo by geoState

    // Reads the grant from fine location alone, so a coarse-only approval is reported to the page
    // as denied; the final false keeps the origin's answer from being retained.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        geo?.let { (origin, callback) ->
            callback.invoke(
                origin,
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED,
                false
            )
        }
        // Cleared so disposal does not answer this callback a second time.
        geo = null
    }

    // OpenDocument yields one Uri, or null on cancel; the WebView expects an array, so a pick
    // becomes a one-item array and a cancel passes null.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        chooser?.onReceiveValue(uri?.let { arrayOf(it) })
        chooser = null
    }

    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        mediaRequest?.let { request ->
            // Grant only the capture resources whose runtime permission was actually given
            val allowed = request.resources.filter { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                    else -> false
                }
            }
            // Resources other than video or audio capture are always dropped; for example, a
            // request for video plus audio with only CAMERA granted becomes a grant of video
            // alone, and an empty result is denied rather than granted as an empty array.
            if (allowed.isEmpty()) {
                request.deny()
            } else {
                request.grant(allowed.toTypedArray())
            }
        }
        // Cleared in every case so disposal does not deny an already answered request.
        mediaRequest = null
    }

    // Only the Change Password screen passes the first check; the first failing check or a gateway
    // exception ends the run, leaving handoff empty and the message in error.
    LaunchedEffect(screen, batchId, day) {
        try {
            check(screen == "Change Password") { "Open class streaming through the native Live Stream screen." }
            check(isOnline(activity)) { "This activity requires internet. Your offline entries remain saved." }
            handoff = withContext(Dispatchers.IO) { gateway.handoff(screen, batchId) }
        } catch (e: Exception) {
            // An exception with no message leaves error blank, so the progress bar keeps showing.
            error = e.message ?: ""
        }
    }

    // Keyed on Unit, so it runs only when the screen leaves composition; the delegated reads
    // inside onDispose see whatever is pending at that moment.
    DisposableEffect(Unit) {
        onDispose {
            releaseWebState(geo, mediaRequest, chooser, browser)
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (error.isNotBlank()) {
            Notice(error)
        }
        if (handoff.isEmpty() && error.isBlank()) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (handoff.isNotEmpty()) {
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // Recorded so releaseWebState can destroy this WebView on disposal.
                        browser = this
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // File URLs are refused while content URIs stay readable, and HTTP
                        // subresources are never loaded into an HTTPS page.
                        settings.allowFileAccess = false
                        settings.allowContentAccess = true
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        settings.mediaPlaybackRequiresUserGesture = true
                        webViewClient = ErrorWebViewClient(errorState)
                        webChromeClient = ChromeWebClient(
                            locationPermission,
                            geoState,
                            permissions,
                            mediaRequestState,
                            filePicker,
                            chooserState
                        )
                        // Start from a clean session before loading the handoff URL
                        CookieManager.getInstance().removeAllCookies {
                            // The load waits for cookie removal to finish, so the page never
                            // starts with leftover cookies.
                            loadUrl(handoff)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

// Only plain HTTPS on the default port to the portal host, without credentials, stays in the WebView
private fun isTrustedUri(uri: Uri): Boolean =
    uri.scheme == "https" &&
            uri.host.equals("portal.example", ignoreCase = true) &&
            listOf(-1, 443).contains(uri.port) &&
            uri.userInfo == null

/**
 * Navigation stays in the WebView only for URIs that pass isTrustedUri; every other navigation is
 * cancelled by returning true.
 */
private class ErrorWebViewClient(private val error: MutableState<String>) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (isTrustedUri(uri)) return false
        // Main-frame web links to other hosts open in an external app; a plain-http link to the
        // portal host, any other scheme, and subframe navigation are just blocked.
        if (request.isForMainFrame &&
            (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))
                    && !uri.host.equals("portal.example", ignoreCase = true)
        ) {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of subresources are ignored; only a failed main page sets the notice shown
        // above the WebView.
        if (request.isForMainFrame) {
            this.error.value = "The hosted page could not load (${error.errorCode}). ${error.description}"
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: android.net.http.SslError) {
        // Cancelling stops the load instead of continuing over an unverified connection.
        handler.cancel()
        // Qualified with the class label because the parameter named error shadows the field.
        this@ErrorWebViewClient.error.value = "Secure transport validation failed. The page was blocked."
    }
}

/**
 * Each override first stores the WebView's callback in shared state and then launches, so the
 * launcher's result handler in SmWebScreen can find and answer it.
 */
private class ChromeWebClient(
    private val locationPermission: ActivityResultLauncher<Array<String>>,
    private val geo: MutableState<Pair<String, GeolocationPermissions.Callback>?>,
    private val permissionLauncher: ActivityResultLauncher<Array<String>>,
    private val media: MutableState<PermissionRequest?>,
    private val fileLauncher: ActivityResultLauncher<Array<String>>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>
) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        geo.value = origin to callback
        // Both location permissions are requested, but the result handler checks only fine
        // location.
        locationPermission.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        media.value = request
        // Camera and microphone are always requested together; the result handler narrows the
        // grant to what the page asked for.
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
            )
        )
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Returning false with no callback tells the WebView no chooser was shown.
        if (filePathCallback == null) return false
        fileCallback.value = filePathCallback
        // The accept types in fileChooserParams are not consulted; the picker offers PDFs and
        // images.
        fileLauncher.launch(arrayOf("application/pdf", "image/*"))
        return true
    }
}

/**
 * Refuses every request still waiting on a launcher, so no page is left awaiting an answer, then
 * swaps in default clients before destroying the WebView so later events no longer reach this
 * screen's state.
 */
private fun releaseWebState(
    geo: Pair<String, GeolocationPermissions.Callback>?,
    media: PermissionRequest?,
    fileCallback: ValueCallback<Array<Uri>>?,
    browser: WebView?
) {
    // Refuses location for the origin without retaining the choice.
    geo?.second?.invoke(geo.first, false, false)
    media?.deny()
    fileCallback?.onReceiveValue(null)
    browser?.apply {
        stopLoading()
        webViewClient = WebViewClient()
        webChromeClient = WebChromeClient()
        destroy()
    }
}
