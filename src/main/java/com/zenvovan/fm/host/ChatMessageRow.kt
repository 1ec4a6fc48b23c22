/*
 * Draws one chat message as a header row above its text, with the sender name, an optional private
 * marker, the formatted time and action buttons. Reply writes the sender's id into the caller's
 * shared recipient state; delete removes the message through the chat, logs it, then passes the
 * message and user states to refresh.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Every state holder belongs to the caller; this row only writes to on reply and hands msgs and
 * users to refresh after a delete.
 */
@Composable
internal fun ChatMessageRow(
    m: ChatMessage,
    nameOf: (String) -> String,
    fmt: SimpleDateFormat,
    host: Boolean,
    chat: CommunityChat,
    log: (String) -> Unit,
    to: MutableState<String?>,
    msgs: MutableState<List<ChatMessage>>,
    users: MutableState<List<ChatUser>>
) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(m.fromName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            when {
                // Checked before the general case so messages sent to the station get the fixed
                // label; a null to means a public message and shows no marker.
                m.to == "host" ->
                    Text(L("🔒 private to station"), style = MaterialTheme.typography.labelSmall)
                // Prefers the stored toName and falls back to nameOf only when toName is null.
                m.to != null ->
                    Text("🔒 private to ${m.toName ?: nameOf(m.to)}", style = MaterialTheme.typography.labelSmall)
            }
            // Date reads m.at as epoch milliseconds, so the value is formatted with the caller's
            // fmt pattern.
            Text(fmt.format(Date(m.at)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            // Only non-host viewers can reply. Replying sets the recipient to the sender's id,
            // so the next message goes privately to them.
            if (!host) TextButton(onClick = { to.value = m.fromId }, contentPadding = PaddingValues(horizontal = 6.dp)) { replyLabel(m) }
            // Unlike reply, delete is shown to host and non-host viewers alike.
            TextButton(onClick = {
                chat.delete(m.id); log("chat: deleted message from ${m.fromName}")
                refresh(chat, msgs, users)
            }, contentPadding = PaddingValues(horizontal = 6.dp)) { deleteLabel() }
        }
        Text(m.text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** As on the web admin page: "Reply privately" under a private message, else "Reply". */
@Composable
private fun replyLabel(m: ChatMessage) =
    Text(L(if (m.to != null) "Reply privately" else "Reply"), style = MaterialTheme.typography.labelSmall)

/**
 * The error colour marks the action as destructive.
 */
@Composable
private fun deleteLabel() =
    Text(L("Delete"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
