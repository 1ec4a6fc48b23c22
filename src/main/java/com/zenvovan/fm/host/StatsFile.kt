package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/** On-disk shape, with a format version. */
@Serializable
internal data class StatsFile(
    val v: Int = 1,
    val days: List<DayStats> = emptyList(),
)
