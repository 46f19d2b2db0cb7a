/*
 * Three composables that each show one fixed line of text and do nothing with their parameters.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.obvivio.field.data.LocalVault

/**
 * Shown in place of the SM controls, to say they are unavailable.
 */
@Composable
fun OriginalSmControls(
    activity: Activity,
    batchId: Int,
    day: Int,
    pending: Boolean,
    back: () -> Unit,
    onUpdated: () -> Unit,
) {
    Text("SM controls are unavailable in UPBOCW.")
}

@Composable
fun RolePinGate(vault: LocalVault, name: String, done: () -> Unit) {
    Text("Use the UPBOCW PIN screen.")
}

@Composable
fun RoleLoginScreen(
    message: String,
    busy: Boolean,
    submit: (String, String) -> Unit,
) {
    Text("Use the UPBOCW sign-in screen.")
}
