/*
 * Holds one chat message as an immutable, serializable record of sender, role, times and text.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input and then take their default values.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val rev: Long,
    val at: Long,
    val fromId: String,
    val fromName: String,
    val role: String,
    val text: String,
    val to: String? = null,
    val deleted: Boolean = false,
    val toName: String? = null,
)
