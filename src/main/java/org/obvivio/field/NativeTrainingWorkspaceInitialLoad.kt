/*
 * Performs the first load of the training workspace. It reads either the reports or the bootstrap
 * catalogue through readWorkspace and can seed the selected class and batch from navigation
 * context. It then loads any selected class through nativeTrainingWorkspaceClassLoad and only
 * afterwards flags the context as ready.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.json.JSONObject

internal suspend fun nativeTrainingWorkspaceInitialLoad(
    initialSection: String,
    classNavigation: Boolean,
    classContext: MutableState<JSONObject?>?,
    draft: FieldRecord?,
    activity: Activity,
    owner: String,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    api: FieldApiClient,
    programme: Programme,
    catalog: MutableState<JSONObject>,
    selected: MutableState<JSONObject?>,
    selectedBatch: MutableState<JSONObject?>,
    detail: MutableState<JSONObject>,
    gps: MutableState<CaptureFix?>,
    contextReady: MutableState<Boolean>,
) {
    val reports = initialSection == "Reports"
    // The reports flag picks both the mode and its tag: the section Reports gives "reports" and
    // "native-reports", and any other section gives "bootstrap" and "native-bootstrap".
    catalog.value = readWorkspace(
        activity,
        owner,
        db,
        cachedAt,
        api,
        programme,
        if (reports) "reports" else "bootstrap",
        JSONObject(),
        "native-${if (reports) "reports" else "bootstrap"}"
    )
    // Navigation context replaces the selection only when no draft is being resumed and reports
    // are not shown; a null context value sets both class and batch to null.
    if (classNavigation && classContext != null && !reports && draft == null) {
        selected.value = classContext.value?.optJSONObject("class")
        selectedBatch.value = classContext.value?.optJSONObject("batch")
    }
    if (!reports) {
        selected.value?.let {
            nativeTrainingWorkspaceClassLoad(
                it,
                classNavigation,
                activity,
                owner,
                db,
                cachedAt,
                api,
                programme,
                detail,
                selected,
                gps,
                catalog
            )
        }
    }
    // This is set last, after every awaited load, so ready means the catalogue and selection are
    // in place; an exception thrown earlier leaves it unchanged.
    contextReady.value = true
}
