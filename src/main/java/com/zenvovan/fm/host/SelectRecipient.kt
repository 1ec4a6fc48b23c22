/*
 * Builds a handler that sets the private-reply recipient to one user's id and replaces any earlier
 * choice; privateReplyAction hands it out as a plain function.
 */
package com.zenvovan.fm.host

import androidx.compose.runtime.MutableState

private class SelectRecipient(private val user: ChatUser, private val recipientState: MutableState<String?>) : () -> Unit {
  override fun invoke() {
    recipientState.value = user.id
  }
}

/** Addresses the next station message to [user] only. */
internal fun privateReplyAction(user: ChatUser, to: MutableState<String?>): () -> Unit =
    SelectRecipient(user, to)
