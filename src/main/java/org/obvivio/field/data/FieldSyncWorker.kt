package org.obvivio.field.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

// Sends every signed-in session's outbox, then refreshes the cached UPBOCW data the portal changed.
class FieldSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val sessions = FieldSessionStore(applicationContext)
        var again = false
        FieldDatabase(applicationContext, autoSchedule = false).use { db ->
            db.holdUnsupportedRecords()
            // A paused session waits for the trainer to sign in again, which schedules this work anew.
            for (session in sessions.all().filterNot { it.paused }) {
                SyncEngine(applicationContext, db, sessions).send(session.owner, session.programme)
                if (session.programme == Programme.UPBOCW) {
                    val api = FieldApiClient(applicationContext, sessions)
                    again = BocwSnapshotRefresh.refresh(
                        db.records(session.owner, session.programme),
                        { db.snapshot(session.owner, it) },
                        { name, json -> db.snapshot(session.owner, name, json) },
                        { action, input -> api.request(session.programme, action, input) },
                    ) || again
                }
                again = again || db.hasRetryable(session.owner, session.programme)
            }
        }
        return if (again) Result.retry() else Result.success()
    }

    companion object {
        const val NAME = "field-sync"

        // One unique chain: a call while it is queued or running adds nothing, and a running
        // worker asks to run again while work is left.
        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<FieldSyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request)
        }
    }
}
