/*
 * Reconciles a saved record through a new SyncEngine and shows the returned message. It then
 * refreshes the uncertain flag and notifies the caller.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.SyncEngine

internal suspend inline fun saveReconciledRecord(
    activity: Activity,
    owner: String,
    saved: FieldRecord,
    crossinline onSaved: () -> Unit,
    message: MutableState<String>,
    db: FieldDatabase,
    uncertain: MutableState<Boolean>
) {
    message.value = SyncEngine(activity).reconcile(owner, saved.id)
    // Queried on the IO dispatcher only after reconcile returns; onSaved fires last.
    uncertain.value = withContext(Dispatchers.IO) { reconcileAllowed(db, owner, saved) }
    onSaved()
}
