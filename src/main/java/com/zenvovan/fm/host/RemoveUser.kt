/*
 * Builds a handler that removes one user from the chat, drops them as the private-reply recipient
 * if they were selected, logs it and refreshes the lists; removeAction hands it out as a plain
 * function.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

private class RemoveUser(private val chat: CommunityChat, private val user: ChatUser, private val log: (String) -> Unit, private val recipientState: MutableState<String?>, private val messagesState: MutableState<List<ChatMessage>>, private val usersState: MutableState<List<ChatUser>>) : () -> Unit {
  override fun invoke() {
    chat.remove(user.id)
    // Clearing the recipient keeps the next station message from being addressed to a user who was
    // just removed, and any other recipient is left as it was.
    if (recipientState.value == user.id) recipientState.value = null
    log("chat: removed ${user.name}")
    refresh(chat, messagesState, usersState)
  }
}

/** Removes [user] from the chat. */
internal fun removeAction(chat: CommunityChat, user: ChatUser, log: (String) -> Unit, to: MutableState<String?>, msgs: MutableState<List<ChatMessage>>, users: MutableState<List<ChatUser>>): () -> Unit =
    RemoveUser(chat, user, log, to, msgs, users)
