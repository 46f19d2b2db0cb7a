/*
 * Supplies the pieces of a Compose registration form for participant schemes: labels whose text
 * follows form state, input handlers, and starters for background work. All form state lives in
 * MutableState holders passed in by the caller, so every helper reads and writes the same shared
 * values and owns none of them. Picking a screenshot and submitting both go through runSchemeWork,
 * which keeps the busy flag and error text current so the UI can show progress and the last
 * failure.
 */
package org.obvivio.field

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * These private extension properties only forward to value, so writing through schemeValue and the
 * others changes the same state that Compose readers observe.
 */
private var MutableState<String>.schemeValue: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.numberValue: String
    get() = value
    set(value) { this.value = value }

private var MutableState<JSONObject?>.screenshotValue: JSONObject?
    get() = value
    set(value) { this.value = value }

private var MutableState<JSONObject?>.editingValue: JSONObject?
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.errorValue: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.busyValue: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<JSONObject?>.deleteValue: JSONObject?
    get() = value
    set(value) { this.value = value }

// Runs the block in the background, flagging busy and recording the error message.
private fun CoroutineScope.runSchemeWork(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    block: suspend () -> Unit
) {
    // busy is set before the block runs and cleared in finally, so it returns to false whether the
    // block returns or throws. A successful run clears any earlier error. A failure stores its
    // message, or an empty string when the exception has none.
    launch {
        busy.value = true
        try {
            block()
            error.value = ""
        } catch (e: Exception) {
            error.value = e.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
}

private fun CoroutineScope.onSchemePicked(
    activity: Activity,
    screenshot: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    uri: Uri?
) {
    // A null Uri starts no work and leaves screenshot, busy and error unchanged.
    uri?.let {
        runSchemeWork(busy, error) {
            schemePicker(activity, it, screenshot)
        }
    }
}
private fun onSchemeChanged(scheme: MutableState<String>, it: String) { scheme.value = it }
/**
 * Input longer than 120 characters keeps only its first 120, so a 130-character paste loses its
 * last 10. Shorter input is stored whole.
 */
private fun onNumberChanged(number: MutableState<String>, it: String) { number.value = it.take(120) }

private fun launchPicker(picker: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // The MIME filter limits the offered documents to images of any subtype.
    picker.launch(arrayOf("image/*"))
}

@Composable
private fun RowScope.SchemeUploadLabel(screenshot: MutableState<JSONObject?>) {
    Icon(Icons.Outlined.Upload, null, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    // The label switches to the replace wording as soon as screenshot holds a non-null object.
    Text(
        if (screenshot.value == null) "Upload confirmation screenshot" else "Screenshot attached - replace",
        fontSize = 14.sp
    )
}

// Opens the selected scheme's registration URL, only for http(s) links.
private fun openRegistrationUrl(schemes: List<JSONObject>, scheme: MutableState<String>, activity: Activity) {
    // The id is read with optInt and turned into a string to compare with the selected scheme
    // text, so a selection of "3" matches an object with id 3. An object without a usable id reads
    // as 0.
    val url = schemes.firstOrNull { it.optInt("id").toString() == scheme.value }?.optString("url")
    // With no matching scheme, url is null and the empty string parses to a Uri with no scheme, so
    // the check below skips the launch.
    val uri = Uri.parse(url ?: "")
    // runCatching discards any failure from startActivity, such as no installed app being able to
    // open the link, so the call ends quietly instead of throwing.
    if (uri.scheme in listOf("https", "http")) runCatching {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

@Composable
private fun RowScope.SchemeHint(scheme: MutableState<String>) {
    // A blank selection, including only whitespace, shows the prompt instead of the URL caption.
    Text(
        if (scheme.value.isBlank()) "Select a scheme first" else "Registration URL",
        fontSize = 12.sp
    )
}

private fun CoroutineScope.submitScheme(
    records: List<JSONObject>,
    person: JSONObject,
    action: suspend (String, String, JSONObject?) -> Unit,
    scheme: MutableState<String>,
    number: MutableState<String>,
    editing: MutableState<JSONObject?>,
    screenshot: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    // Submission runs through runSchemeWork, so busy and error track it the same way they track a
    // screenshot pick.
    runSchemeWork(busy, error) {
        schemeSubmit(records, person, action, scheme, number, editing, screenshot)
    }
}

@Composable
private fun RowScope.SubmitLabel(editing: MutableState<JSONObject?>) {
    // A null editing value means a new entry and shows Add. Otherwise an existing record is being
    // changed and Save is shown.
    Icon(
        if (editing.value == null) Icons.Outlined.Add else Icons.Outlined.Save,
        null,
        Modifier.size(18.dp)
    )
    Text(if (editing.value == null) "Add Registration" else "Save edit", fontSize = 12.sp)
}

private var MutableState<JSONObject?>.previewValue: JSONObject?
    get() = value
    set(value) { this.value = value }
