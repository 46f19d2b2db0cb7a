package org.obvivio.field

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Programme

// Page content of the batch screen: classes grouped by batch, one card per class.
@Composable
private fun ColumnScope.BatchScreen(
    programme: Programme,
    live: Boolean,
    reload: () -> Unit,
    note: MutableState<String>,
    loading: MutableState<Boolean>,
    classes: MutableState<List<ClassSummary>>,
    select: (ClassSummary) -> Unit
) {
    SectionTitle("Training batches", programme.title)
    Text(note.value, color = teal, fontSize = 12.sp)
    // Only shown when live; disabled while loading so a second reload can't start mid-refresh.
    if (live) OutlinedButton(onClick = reload, enabled = !loading.value) { Text(if (loading.value) "Refreshing…" else "Refresh from server") }
    // The empty message is held back while loading, so it does not appear during a refresh.
    if (classes.value.isEmpty() && !loading.value) Text("No classes available in the downloaded snapshot.")
    // groupBy keeps batches in the order each batchId first appears and keeps row order within a
    // batch. The heading takes the first row's title, so other titles in the same batch are not
    // shown.
    classes.value.groupBy { it.batchId }.forEach { (_, rows) ->
        Text(rows.first().title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        rows.forEach { row ->
            Surface(onClick = { select(row) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("Class ${row.day} · ${row.status}", fontWeight = FontWeight.SemiBold)
                    Text(row.venue, color = teal, fontSize = 13.sp)
                    Text(row.date, fontSize = 12.sp)
                    // The lock is only a label here; the card above still calls select for locked
                    // rows.
                    if (row.paidLocked) Text("Paid invoice · editing locked", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                }
            }
        }
    }
}
