package com.zenvovan.fm.host

import kotlinx.serialization.Serializable

/**
 * Every field but date has a default, so a stored record that lacks a field still decodes.
 */
@Serializable
data class DayStats(
    val date: String,
    val peak: Int = 0,                                         // max listeners in the day
    val listenerMinutes: Long = 0,                             // Σ listeners×min
    val minutesWithListeners: Long = 0,
    val byLanguage: Map<String, Long> = emptyMap(),            // lang code → listener-minutes
    val joins: Long = 0                                        // joins observed that day
)
