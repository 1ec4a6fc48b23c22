/*
 * Draws one queued call-in as a compact row. It shows the caller's name in bold, then a muted line
 * with the upper-cased language, the formatted arrival time, the length in seconds and the status
 * word, then the action buttons, with the note below when there is one. The caller supplies the
 * date format and the three callbacks, so the row only reports clicks and never changes the item
 * itself.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date

/** One call-in of the queue: who, language, time, length, status and note, with Play, Done and Delete. */
@Composable
fun CallInRow(
    item: CallInItem,
    format: SimpleDateFormat,
    onPlay: () -> Unit,
    onDone: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.listenerName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            // The length is shown in seconds with one decimal: durationMs 12345 gives 12.345,
            // printed as "12.3 s". Every status other than DONE reads as waiting.
            Text(
                "${item.language.uppercase()}  ${format.format(Date(item.at))}  ${"%.1f".format(item.durationMs / 1000.0)} s  " +
                    if (item.status == CallInStatus.DONE) L("done") else L("waiting"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(onClick = onPlay, contentPadding = PaddingValues(horizontal = 6.dp)) { Text(L("Play")) }
            // Done is offered only while the call is PENDING. A DONE call keeps just Play and
            // Delete.
            if (item.status == CallInStatus.PENDING) {
                TextButton(onClick = onDone, contentPadding = PaddingValues(horizontal = 6.dp)) { Text(L("Done")) }
            }
            TextButton(onClick = onDelete, contentPadding = PaddingValues(horizontal = 6.dp)) { Text(L("Delete")) }
        }
        if (item.note.isNotEmpty()) Text(item.note, style = MaterialTheme.typography.bodySmall)
    }
}
