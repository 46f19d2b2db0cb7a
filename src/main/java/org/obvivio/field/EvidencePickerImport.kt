/*
 * Imports a picked URI as an attachment of the selected kind.
 */
package org.obvivio.field

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.obvivio.field.data.FieldAttachmentStore
import org.obvivio.field.data.Programme

/**
 * Passes 60 only for SM videos; any other combination passes null.
 */
fun evidencePickerImport(activity: Activity, uri: Uri, programme: Programme, kind: MutableState<String>) = FieldAttachmentStore(activity).import(uri, kind.value, if (programme == Programme.SM && kind.value == "Video") 60 else null)
