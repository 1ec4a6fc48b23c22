/*
 * Builds a handler that mutes one user with a length of 0, logs it and refreshes the message and
 * user lists; muteForeverAction hands the private class out as a plain function.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

private class MuteIndefinitely(private val chat: CommunityChat, private val user: ChatUser, private val log: (String) -> Unit, private val messagesState: MutableState<List<ChatMessage>>, private val usersState: MutableState<List<ChatUser>>) : () -> Unit {
  override fun invoke() {
    // 0 is passed here where the timed mutes pass 60 or 1440.
    chat.mute(user.id, 0L)
    log("chat: muted ${user.name}")
    refresh(chat, messagesState, usersState)
  }
}

/** Mutes [user] until the host unmutes. */
internal fun muteForeverAction(chat: CommunityChat, user: ChatUser, log: (String) -> Unit, msgs: MutableState<List<ChatMessage>>, users: MutableState<List<ChatUser>>): () -> Unit =
    MuteIndefinitely(chat, user, log, msgs, users)
