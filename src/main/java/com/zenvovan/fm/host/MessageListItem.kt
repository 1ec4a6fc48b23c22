/*
 * Draws one chat message in a lazy list as a bubble, reading it by index from the captured list.
 * Messages whose role is "host" align to the end and all others to the start. The bubble colour
 * depends first on whether the message has a recipient and then on the host role. The text itself
 * is drawn by ChatMessageRow, which receives the shared recipient, message and user states as they
 * are.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

internal class MessageListItem(
    private val items: List<ChatMessage>,
    private val nameOf: (String?) -> String,
    private val fmt: SimpleDateFormat,
    private val chat: CommunityChat,
    private val log: (String) -> Unit,
    private val to: MutableState<String?>,
    private val msgs: MutableState<List<ChatMessage>>,
    private val users: MutableState<List<ChatUser>>,
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Only the exact string "host" counts; any other role is laid out as a participant's
        // message.
        val host = m.role == "host"
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (host) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                Modifier.widthIn(max = 620.dp),
                shape = RoundedCornerShape(12.dp),
                color = when {
                    // A message with a recipient gets the tertiary colour even when the host sent
                    // it, because this branch is checked before the host one.
                    m.to != null -> MaterialTheme.colorScheme.tertiaryContainer
                    host -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.secondaryContainer
                }
            ) {
                ChatMessageRow(
                    m,
                    nameOf,
                    fmt,
                    host,
                    chat,
                    log,
                    to,
                    msgs,
                    users,
                )
            }
        }
    }
}
