/*
 * Builds a handler with the same flow as the one-day mute, but it passes a length of 60 and tags
 * the log 1h; mute1hAction hands it out as a plain function.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

private class MuteOneHour(private val chat: CommunityChat, private val user: ChatUser, private val log: (String) -> Unit, private val messagesState: MutableState<List<ChatMessage>>, private val usersState: MutableState<List<ChatUser>>) : () -> Unit {
  override fun invoke() {
    // Read as minutes, 60 is one hour, just as 1440 is one day.
    chat.mute(user.id, 60L)
    log("chat: muted ${user.name} 1h")
    refresh(chat, messagesState, usersState)
  }
}

/** Mutes [user] for an hour. */
internal fun mute1hAction(chat: CommunityChat, user: ChatUser, log: (String) -> Unit, msgs: MutableState<List<ChatMessage>>, users: MutableState<List<ChatUser>>): () -> Unit =
    MuteOneHour(chat, user, log, msgs, users)
