/*
 * Builds a lambda over a RecordKind that forwards the captured records, class, programme, draft,
 * anchored time, state holders and batch id to allowed.
 */
package org.obvivio.field

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.time.Instant
import org.obvivio.field.data.FieldRecord
import org.obvivio.field.data.Programme
import org.obvivio.field.data.RecordKind
import org.json.JSONObject

@Suppress("LongParameterList")
internal fun allowedFor(
    records: List<FieldRecord>,
    classId: Int,
    programme: Programme,
    currentDraft: FieldRecord?,
    anchoredNow: Instant,
    selected: MutableState<JSONObject?>,
    cachedAt: MutableLongState,
    detail: MutableState<JSONObject>,
    catalog: MutableState<JSONObject>,
    batchId: Int
) = { kind: RecordKind -> allowed(records, classId, programme, currentDraft, anchoredNow, selected, cachedAt, detail, catalog, batchId, kind) }
