/*
 * Builds a handler that mutes one user for a day, logs it, then refreshes the message and user
 * lists; mute24hAction hands the private class out as a plain function.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

private class MuteOneDay(private val chat: CommunityChat, private val user: ChatUser, private val log: (String) -> Unit, private val messagesState: MutableState<List<ChatMessage>>, private val usersState: MutableState<List<ChatUser>>) : () -> Unit {
  override fun invoke() {
    // 1440 is 24 × 60, which matches the 24-hour label if the length is counted in minutes.
    chat.mute(user.id, 1440L)
    log("chat: muted ${user.name} 24h")
    refresh(chat, messagesState, usersState)
  }
}

/** Mutes [user] for 24 hours. */
internal fun mute24hAction(chat: CommunityChat, user: ChatUser, log: (String) -> Unit, msgs: MutableState<List<ChatMessage>>, users: MutableState<List<ChatUser>>): () -> Unit =
    MuteOneDay(chat, user, log, msgs, users)
