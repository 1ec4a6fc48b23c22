package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * A chatter the host has seen. [id] is the required identity; every other field has a default.
 */
@Serializable
data class ChatUser(
    val id: String,
    val name: String = "Listener",
    val label: String = "",
    val firstSeen: Long = 0L,
    val lastSeen: Long = 0L,
    val mutedUntil: Long = 0L,
    val removed: Boolean = false,
    val posts: Int = 0,
)
