package com.zenvovan.fm.host

/** Record of an open position. */
data class OpenTrade(
    val symbol: String,
    val side: String,
    val open: Double,
    val ticket: String? = null,
    val at: Long = 0L,
)
