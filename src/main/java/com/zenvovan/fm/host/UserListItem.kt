/*
 * Renders one user in a lazy list as a clickable card, read by index from the captured list. A
 * click toggles the shared filter state for that user, and the card stays highlighted while the
 * filter holds the user's id. The card body, UserCardContent, shows status tags, a line of stats
 * and the moderation buttons from ChatUserActions. The shared recipient, message, user and
 * input-line states pass through unchanged.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date

internal class UserListItem(
    private val items: List<ChatUser>,
    private val now: Long,
    private val filter: MutableState<String?>,
    private val fmt: SimpleDateFormat,
    private val chat: CommunityChat,
    private val log: (String) -> Unit,
    private val to: MutableState<String?>,
    private val msgs: MutableState<List<ChatMessage>>,
    private val users: MutableState<List<ChatUser>>,
    private val line: MutableState<String>,
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val u = items[index]
        // A user counts as muted only while the mute end is strictly after now; for example, a
        // mutedUntil equal to now counts as unmuted.
        val muted = u.mutedUntil > now
        // The click handler is remembered per user, so a new FilterUserToggle is built only when u
        // changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(u) { FilterUserToggle(u, filter) },
                ),
            shape = RoundedCornerShape(10.dp),
            color = if (filter.value == u.id) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surface,
        ) {
            // now comes from the constructor, so the muted and online tags on every card in this
            // list use the same timestamp.
            UserCardContent(
                u,
                fmt,
                now,
                muted,
                chat,
                log,
                to,
                msgs,
                users,
                line,
            )
        }
    }
}

/**
 * One user's card, as on the web admin page: the name with online/muted/removed tags, the passcode
 * label, message count and last seen, then the moderation buttons.
 */
@Composable
private fun UserCardContent(
    u: ChatUser,
    fmt: SimpleDateFormat,
    now: Long,
    muted: Boolean,
    chat: CommunityChat,
    log: (String) -> Unit,
    to: MutableState<String?>,
    msgs: MutableState<List<ChatMessage>>,
    users: MutableState<List<ChatUser>>,
    line: MutableState<String>,
) {
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(u.name, fontWeight = FontWeight.Bold)
            // Online means seen within the last two minutes, the window CommunityChat.online() counts.
            if (now - u.lastSeen < 120_000L) Text(L("online"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            if (muted) Text(L("muted"), color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
            // Removed users still get a card and buttons; the tag only marks them.
            if (u.removed) Text(L("removed"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
        // The passcode part appears only for a non-blank label. For example, label A with 3 posts
        // gives "Passcode: A · 3 msgs · seen <time>", with the words localised.
        Text(
            (if (u.label.isNotBlank()) L("Passcode") + ": ${u.label} · " else "") +
                "${u.posts} ${L("msgs")} · ${L("seen")} ${fmt.format(Date(u.lastSeen))}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // ChatUserActions is built and invoked in place, so its buttons are emitted inside
            // this FlowRow and wrap onto new lines when they don't fit.
            ChatUserActions(u, muted, chat, log, to, msgs, users, line)()
        }
    }
}
