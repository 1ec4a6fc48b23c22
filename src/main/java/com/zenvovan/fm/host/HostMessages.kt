package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The listener-message strip of the Host window: which messages are shown, and
 * the persisted ids of dismissed ones ([HostMessages.ClosedStore]).
 */
internal object HostMessages {

    /** Cap on simultaneously-visible messages. */
    const val MAX_SHOWN = 3

    /** Maximum strip size. */
    val MAX_STRIP = 156.dp

    /** The first [MAX_SHOWN] messages of [all] whose ids are not in [closed]. */
    fun visible(all: List<ListenerMessage>, closed: Set<String>): List<ListenerMessage> =
        all.filter { it.id !in closed }.take(MAX_SHOWN)

    /**
     * Persists the set of dismissed message ids beside the config. [save] keeps only
     * the last 200 ids; IO errors are ignored.
     */
    class ClosedStore(private val file: File = File(StationConfig.defaultFile().parentFile, "messages-closed.txt")) {
        // A missing or unreadable file yields no ids, so every message shows again.
        fun load(): Set<String> = runCatching {
            // Blank lines and surrounding spaces are ignored, and repeated ids collapse into one.
            file.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }.getOrElse { emptySet() }

        fun save(ids: Set<String>) {
            runCatching {
                file.parentFile?.mkdirs()
                // One id per line. takeLast keeps the set's last 200 in its iteration order, which
                // is insertion order only for ordered sets.
                file.writeText(ids.toList().takeLast(200).joinToString("\n"))
            }
        }
    }
}

/*
 * Shows listener messages as a height-capped, scrollable stack of dismissible cards, and provides
 * a full-height column layout with a bottom slot. HostMessagesStrip keeps the only state: the id
 * of the expanded card. It passes each card a boolean and callbacks, so HostMessageCard holds no
 * state of its own. Dismissing a card only reports its id upward; the strip shows whatever list
 * the caller passes next.
 */

/**
 * Scrollable strip of listener messages, capped in height. At most one card is
 * expanded at a time; nothing is shown when there are no messages.
 */
@Composable
fun HostMessagesStrip(
    messages: List<ListenerMessage>,
    onClose: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The return comes before remember, so the expansion state is dropped whenever the list
    // becomes empty and starts again at null when messages reappear.
    if (messages.isEmpty()) return
    // Holds the expanded message's id or null. If the expanded message is dismissed, the stale id
    // matches no card, so every card shows collapsed.
    var open by remember { mutableStateOf<String?>(null) }
    Column(
        modifier
            .fillMaxWidth()
            .heightIn(max = HostMessages.MAX_STRIP)
            .verticalScroll(rememberScrollState())
            .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Expansion is decided by id equality. With open = "a", tapping "a" sets null, and tapping
        // "b" sets "b", which collapses "a". Messages sharing an id would expand together.
        messages.forEach { m ->
            HostMessageCard(
                m = m,
                expanded = open == m.id,
                onToggle = { open = if (open == m.id) null else m.id },
                onClose = { onClose(m.id) },
            )
        }
    }
}

@Composable
fun HostMessageCard(
    m: ListenerMessage,
    expanded: Boolean,
    onToggle: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        // When a card expands, the buttons align to the top so they stay beside the first lines
        // instead of centring on tall text.
        Row(Modifier.padding(start = 10.dp, end = 2.dp, top = 2.dp, bottom = 2.dp), verticalAlignment = if (expanded) Alignment.Top else Alignment.CenterVertically) {
            Column(Modifier
                .weight(1f)
                .padding(vertical = 6.dp)) {
                // A blank sender name falls back to the fixed label "Station".
                Text(
                    m.fromName.ifBlank { "Station" },
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Null parts are dropped before joining. A title "Hi" with text "Song" gives "Hi —
                // Song", and a null title gives just "Song".
                Text(
                    listOfNotNull(m.title, m.text).joinToString(" — "),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    maxLines = if (expanded) Int.MAX_VALUE else 1,
                    // collapsed cards show a single line
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The label flips with the expansion flag, but the strip decides the new state.
            TextButton(onClick = onToggle, contentPadding = PaddingValues(horizontal = 6.dp)) {
                Text(if (expanded) "Less" else "More", style = MaterialTheme.typography.labelSmall)
            }
            // The card passes no id; the strip's lambda supplies it.
            TextButton(onClick = onClose, contentPadding = PaddingValues(horizontal = 6.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Dismiss")
            }
        }
    }
}

/**
 * Full-height column. Its child content is weighted to fill the available height;
 * [bottom] is anchored at the end of the column.
 */
@Composable
fun HostMainColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
    bottom: @Composable () -> Unit,
) {
    // Fills the parent's height so the weighted inner column can size against a bounded height.
    Column(modifier.fillMaxHeight()) {
        // The weighted column is measured after the unweighted bottom slot, so it takes exactly
        // the height left over.
        Column(
            Modifier
                .weight(1f)
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 0.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            content()
        }
        // Not weighted and not padded, so it keeps its natural height at the column's end.
        bottom()
    }
}
