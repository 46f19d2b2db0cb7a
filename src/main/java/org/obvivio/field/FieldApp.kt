/*
 * The program's start below MainActivity: RequiredPermissions asks for what the field screens use,
 * and FieldApp runs the stages of a launch, starting with the startup film.
 */
package org.obvivio.field

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat

fun Activity.hasAppPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Asks once per launch for the location and camera permissions not yet granted. The screens handle
 * a refusal themselves, so the content is always shown.
 */
@Composable
fun RequiredPermissions(activity: MainActivity, content: @Composable () -> Unit) {
    var asked by rememberSaveable(activity.launchEpoch) { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    LaunchedEffect(activity.launchEpoch) {
        if (asked) return@LaunchedEffect
        asked = true
        val missing = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
        ).filterNot(activity::hasAppPermission)
        if (missing.isNotEmpty()) launcher.launch(missing.toTypedArray())
    }
    content()
}

@Composable
fun FieldApp(activity: MainActivity) {
    // Keyed on launchEpoch: the film survives rotation but plays again on a launcher start.
    var filmDone by rememberSaveable(activity.launchEpoch) { mutableStateOf(false) }
    if (!filmDone) {
        StartupScreen(activity) { filmDone = true }
        return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.app_name)) }
}
