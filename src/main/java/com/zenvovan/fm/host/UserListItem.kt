package com.zenvovan.fm.host

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

/**
 * Renders one user row; `now` is fixed at construction, so mute state reflects that instant.
 */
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
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside `items`.
        val u = items[index]
        // Strict comparison: a user whose mutedUntil equals now counts as not muted.
        val muted = u.mutedUntil > now
        // The row is highlighted only when the filter holds exactly this user's id.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(u) { UserClickAction(u, filter) },
                ),
            shape = RoundedCornerShape(10.dp),
            color = if (filter.value == u.id) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surface,
        ) {
            // Receives the muted flag computed above rather than re-reading the clock.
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
