package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * One client's passcode: the [salt]/[hash] record used to verify it, plus an optional
 * encrypted copy ([enc]).
 */
@Serializable
data class HostPasscode(
    val id: String,
    val label: String = "",
    val createdAt: Long = 0,
    val salt: String,
    val hash: String,
    val enc: String? = null,
    val enabled: Boolean = true,
)
