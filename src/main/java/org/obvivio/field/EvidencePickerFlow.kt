/*
 * Runs a picker import on the IO dispatcher, publishing the result or the error message while
 * importing is set.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.Programme
import org.json.JSONObject

suspend fun evidencePickerFlow(importing: MutableState<Boolean>, activity: Activity, uri: Uri, programme: Programme, kind: MutableState<String>, file: MutableState<JSONObject?>, error: MutableState<String?>) {
    importing.value = true
    // A failure keeps the previous file value; a null message becomes an empty string.
    try { file.value = withContext(Dispatchers.IO) { evidencePickerImport(activity, uri, programme, kind) } }
    catch (e: Exception) { error.value = e.message.orEmpty() }
    finally { importing.value = false }
}
