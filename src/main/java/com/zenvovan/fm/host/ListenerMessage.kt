package com.zenvovan.fm.host

/**
 * The shareable subset of a listener→host message for the live Messages tab.
 */
data class ListenerMessage(
    val id: String,
    val fromName: String,
    val title: String?,
    val text: String,
    val at: Long,
    // Targets this message was addressed to; empty by default.
    val targets: List<String> = emptyList(),
)
