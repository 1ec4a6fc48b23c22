package com.zenvovan.fm.host

/** One line of the playlist. */
data class MusicRow(
    val position: Int,
    val id: String,
    val label: String,
    val current: Boolean,
)
