/*
 * Builds a handler that restores a removed user, logs it and refreshes the message and user lists
 * so the change shows; allowBackAction hands it out as a plain function.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

private class RestoreUser(private val chat: CommunityChat, private val user: ChatUser, private val log: (String) -> Unit, private val messagesState: MutableState<List<ChatMessage>>, private val usersState: MutableState<List<ChatUser>>) : () -> Unit {
  override fun invoke() {
    chat.restore(user.id)
    log("chat: restored ${user.name}")
    // The refresh comes after the restore so the lists read the chat's new state.
    refresh(chat, messagesState, usersState)
  }
}

/** Lets a removed [user] back in. */
internal fun allowBackAction(chat: CommunityChat, user: ChatUser, log: (String) -> Unit, msgs: MutableState<List<ChatMessage>>, users: MutableState<List<ChatUser>>): () -> Unit =
    RestoreUser(chat, user, log, msgs, users)
