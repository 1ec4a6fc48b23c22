/*
 * Builds a handler that lifts one user's mute, logs it and refreshes the message and user lists;
 * unmuteAction hands the private class out as a plain function.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

private class UnmuteUser(private val chat: CommunityChat, private val user: ChatUser, private val log: (String) -> Unit, private val messagesState: MutableState<List<ChatMessage>>, private val usersState: MutableState<List<ChatUser>>) : () -> Unit {
  override fun invoke() {
    chat.unmute(user.id)
    log("chat: unmuted ${user.name}")
    // The refresh runs after the unmute so the shown lists match the chat.
    refresh(chat, messagesState, usersState)
  }
}

/** Lifts [user]'s mute. */
internal fun unmuteAction(chat: CommunityChat, user: ChatUser, log: (String) -> Unit, msgs: MutableState<List<ChatMessage>>, users: MutableState<List<ChatUser>>): () -> Unit =
    UnmuteUser(chat, user, log, msgs, users)
