@file:JvmName("ProgramGatewayKt")

package org.obvivio.field

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.obvivio.field.data.Selfie

/**
 * onCaptured is never invoked and required is not read.
 */
@Composable
fun CaptureSelfie(required: Int, onCaptured: (Selfie) -> Unit) = Text("UPBOCW evidence workflow is being integrated.")
