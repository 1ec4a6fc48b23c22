package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/** On-disk shape, with a format version. */
@Serializable
private data class StatsFile(
    val v: Int = 1,
    val days: List<DayStats> = emptyList(),
)
