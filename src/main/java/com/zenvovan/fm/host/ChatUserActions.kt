/*
 * Renders one chat user's moderation buttons as a composable function object. Each click handler
 * comes from an action factory and is cached with remember, so it is rebuilt only when its keys
 * change. The muted flag and the user's removed state choose which buttons appear. The shared
 * state holders go to the factories that update them.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Moderation buttons for a single chat user: reply, mute/unmute, delete messages, remove/allow back. */
internal class ChatUserActions(
    private val user: ChatUser,
    private val muted: Boolean,
    private val chat: CommunityChat,
    private val log: (String) -> Unit,
    private val to: MutableState<String?>,
    private val msgs: MutableState<List<ChatMessage>>,
    private val users: MutableState<List<ChatUser>>,
    private val line: MutableState<String>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Keyed only on user, so a change of the to holder alone does not rebuild this handler.
    val reply = remember(user) { privateReplyAction(user, to) }
    SmallBtn("Reply privately", false, reply)
    // The muted flag passed in at construction decides this, not a field of user, so the two must
    // be kept consistent by the caller.
    if (muted) {
      // The state holders are not remember keys, so a new holder instance is not picked up until
      // chat, user or log changes.
      val unmute = remember(chat, user, log) { unmuteAction(chat, user, log, msgs, users) }
      SmallBtn("Unmute", false, unmute)
    } else {
      val mute1h = remember(chat, user, log) { mute1hAction(chat, user, log, msgs, users) }
      SmallBtn("Mute 1h", false, mute1h)
      val mute24h = remember(chat, user, log) { mute24hAction(chat, user, log, msgs, users) }
      SmallBtn("Mute 24h", false, mute24h)
      val muteForever = remember(chat, user, log) { muteForeverAction(chat, user, log, msgs, users) }
      SmallBtn("Mute \u221e", false, muteForever)
    }
    val deleteAll =
        remember(chat, user, log) { deleteAllMsgsAction(chat, user, log, line, msgs, users) }
    SmallBtn("Delete all msgs", true, deleteAll)
    // The user's own removed flag chooses between restoring and removing.
    if (user.removed) {
      val allowBack = remember(chat, user, log) { allowBackAction(chat, user, log, msgs, users) }
      SmallBtn("Allow back", false, allowBack)
    } else {
      // Unlike the other actions, removal also receives the to holder.
      val remove =
          remember(chat, user, log) { removeAction(chat, user, log, to, msgs, users) }
      SmallBtn("Remove", true, remove)
    }
  }
}

/** A compact moderation button; [danger] shows its text in the error colour. */
@Composable
private fun SmallBtn(text: String, danger: Boolean, onClick: () -> Unit) {
  OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) {
    // Color.Unspecified falls back to the button's default content colour.
    Text(L(text), style = MaterialTheme.typography.labelSmall,
        color = if (danger) MaterialTheme.colorScheme.error else Color.Unspecified)
  }
}
