/*
 * Serializable track list plus volume, play flag and start index, each with a default when absent.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

@Serializable
internal data class MusicFile(
    val tracks: List<MusicTrack> = emptyList(),
    val volume: Int = 80,
    val playing: Boolean = true,
    val index: Int = 0,                 // 0-based track to start from
)
