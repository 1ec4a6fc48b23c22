/*
 * Builds a click handler that deletes one user's messages, reports the count in the status line
 * and log, then refreshes the shown lists; deleteAllMsgsAction hands the private class out as a
 * plain function.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

private class DeleteAllMessages(private val chat: CommunityChat, private val user: ChatUser, private val log: (String) -> Unit, private val statusLineState: MutableState<String>, private val messagesState: MutableState<List<ChatMessage>>, private val usersState: MutableState<List<ChatUser>>) : () -> Unit {
  override fun invoke() {
    // The count returned here feeds both texts, so n = 3 reads "Deleted 3 message(s) from"
    // followed by the user's name.
    val n = chat.deleteAllFrom(user.id)
    statusLineState.value = "Deleted $n message(s) from ${user.name}."
    log("chat: deleted $n from ${user.name}")
    refresh(chat, messagesState, usersState)
  }
}

/** Deletes every message from [user]. */
internal fun deleteAllMsgsAction(chat: CommunityChat, user: ChatUser, log: (String) -> Unit, line: MutableState<String>, msgs: MutableState<List<ChatMessage>>, users: MutableState<List<ChatUser>>): () -> Unit =
    DeleteAllMessages(chat, user, log, line, msgs, users)
