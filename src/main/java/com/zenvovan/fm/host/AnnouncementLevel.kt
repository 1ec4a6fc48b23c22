package com.zenvovan.fm.host

import kotlin.math.log10

/** Loudness level for announcements, as a percentage of a base RMS target of -14 dBFS. */
object AnnouncementLevel {
    private const val BASE_RMS_DB = -14.0
    const val MIN_PERCENT = 25
    const val MAX_PERCENT = 150
    const val DEFAULT_PERCENT = 130
    const val OLD_DEFAULT_PERCENT = 100
    @Volatile var percent: Int = DEFAULT_PERCENT

    /** Target RMS in dBFS for [pct]%, clamped to [MIN_PERCENT]..[MAX_PERCENT]. */
    fun targetRmsDb(pct: Int = percent): Double {
        val p = pct.coerceIn(MIN_PERCENT, MAX_PERCENT)
        // Example: 130% gives -14 + 20·log10(1.3) ≈ -11.7 dBFS; 25% gives about -26.0.
        return BASE_RMS_DB + 20.0 * log10(p / 100.0)
    }
}
