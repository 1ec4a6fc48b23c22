package com.zenvovan.fm.host

/**
 * Resolved passcode → host mapping: the host, its branding, the passcode's
 * language set and the address to reach the host at.
 */
data class PasscodeLookup(
    val hostId: String,
    val enabled: Boolean,
    val brandName: String?,
    val logoUrl: String?,
    val languages: List<String>,
    val hostAddress: String?,
    val hostHint: String?,
)
