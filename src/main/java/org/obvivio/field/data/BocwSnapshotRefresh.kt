/*
 * Brings cached class snapshots and the bootstrap snapshot up to date with records the server has
 * acknowledged. The caller supplies three callbacks: a snapshot lookup that returns the cached
 * text with its timestamp, a store, and a fetch. Participant imports are first spread over every
 * cached class in their batch, using the bootstrap's class list. Records are then grouped by
 * class, and a class is refetched only when its newest acknowledgement is later than its
 * snapshot's timestamp. The bootstrap is handled the same way at the end.
 */
package org.obvivio.field.data

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal object BocwSnapshotRefresh {
    /** Refreshes cached class and bootstrap snapshots; returns true when a refresh failed and should be retried. */
    fun refresh(
        records: List<FieldRecord>,
        snapshot: (String) -> Pair<String, Long>?,
        store: (String, String) -> Unit,
        fetch: (String, JSONObject) -> JSONObject,
    ): Boolean {
        // Stays false unless a fetch or store throws; the remaining classes are still attempted
        // after a failure.
        var failed = false
        val acknowledged = records.filter {
            it.programme == Programme.UPBOCW && it.state == DeliveryState.SYNCED && it.acknowledgedAt > 0
        }
        val targets = acknowledged.toMutableList()
        // Null when no bootstrap is cached or it has no classes array; the import loop then runs
        // zero times.
        val bootstrap = snapshot("native-bootstrap")?.first?.let(::JSONObject)?.optJSONArray("classes")
        // Participant imports affect every cached class that belongs to the imported batch.
        acknowledged.filter { it.kind == RecordKind.PARTICIPANT_IMPORT }.forEach { record ->
            val batchId = JSONObject(record.payload).optInt("batchId")
            for (index in 0 until (bootstrap?.length() ?: 0)) {
                val summary = bootstrap!!.getJSONObject(index)
                val classId = summary.optInt("classId")
                if (summary.optInt("batchId") != batchId || classId <= 0) continue
                if (snapshot("native-class-$classId") != null) {
                    // A copy with the class id injected lets the import group under that class;
                    // only classes that already have a snapshot are refreshed.
                    targets += record.copy(payload = JSONObject(record.payload).put("classId", classId).toString())
                }
            }
        }
        // Records without a positive classId are dropped. Two records for class 7 acknowledged at
        // 100 and 250 form one group whose latest is 250.
        val changed = targets
            .filter { JSONObject(it.payload).optInt("classId") > 0 }
            .groupBy { JSONObject(it.payload).getInt("classId") }
        changed.forEach { (classId, changes) ->
            val snapshotCacheKey = "native-class-$classId"
            val latest = changes.maxBy { it.acknowledgedAt }
            val existing = snapshot(snapshotCacheKey)
            // A missing snapshot counts as timestamp 0, so it is always fetched. A snapshot
            // stamped 200 is refetched for a latest acknowledgement of 250.
            if ((existing?.second ?: 0L) < latest.acknowledgedAt) {
                try {
                    val authoritativeBatch = JSONObject(latest.payload).optInt("batchId")
                    store(
                        snapshotCacheKey,
                        fetch("class_details", JSONObject().put("classId", classId).put("batchId", authoritativeBatch)).toString(),
                    )
                } catch (ex: CancellationException) { throw ex } catch (_: Exception) { failed = true }
            }
        }
        // Zero when nothing is acknowledged, so the bootstrap is then never refetched.
        val bootstrapTime = acknowledged.maxOfOrNull { it.acknowledgedAt } ?: 0L
        if (bootstrapTime > (snapshot("native-bootstrap")?.second ?: 0L)) {
            try { store("native-bootstrap", fetch("bootstrap", JSONObject()).toString()) } catch (ex: CancellationException) { throw ex } catch (_: Exception) { failed = true }
        }
        return failed
    }
}
