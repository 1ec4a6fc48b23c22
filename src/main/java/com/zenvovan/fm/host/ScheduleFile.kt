/*
 * Serializable schedule document holding a version number and its entries.
 */
package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so omitted keys decode to version 1 with no entries.
 */
@Serializable
data class ScheduleFile(
    val v: Int = 1,
    val entries: List<ScheduleEntry> = emptyList()
)
