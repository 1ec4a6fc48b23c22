/*
 * Serializable snapshot of chat messages and users with a revision number; the defaults give
 * revision zero and empty lists.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

@Serializable
data class ChatState(
    val rev: Long = 0,
    val messages: List<ChatMessage> = emptyList(),
    val users: List<ChatUser> = emptyList(),
)
