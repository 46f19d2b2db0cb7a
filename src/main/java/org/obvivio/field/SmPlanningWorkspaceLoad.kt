/*
 * Refreshes the planning workspace through one entry point that forwards every argument unchanged,
 * in the same order, to loadWorkspace.
 */
package org.obvivio.field

import android.app.Activity

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import org.obvivio.field.data.FieldApiClient
import org.obvivio.field.data.FieldDatabase
import org.json.JSONObject

/**
 * Passes no proposal id, while the save and edit paths pass one as a tenth argument.
 */
internal suspend fun loadSmPlanningWorkspace(
    live: Boolean,
    ledger: Boolean,
    activity: Activity,
    owner: String,
    api: FieldApiClient,
    catalog: MutableState<JSONObject>,
    db: FieldDatabase,
    cachedAt: MutableLongState,
    notice: MutableState<String>,
) = loadWorkspace(
    live,
    ledger,
    activity,
    owner,
    api,
    catalog,
    db,
    cachedAt,
    notice,
)
