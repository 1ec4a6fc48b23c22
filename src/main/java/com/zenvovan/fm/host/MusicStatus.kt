package com.zenvovan.fm.host

/** A status snapshot of the music player. */
data class MusicStatus(
    val position: Int,
    val count: Int,
    val label: String?,
    val playing: Boolean,
    val volume: Int,
    val error: String?,
)
