package com.zenvovan.fm.host

/**
 * Music levels in whole percents. Unlike a plain 0..100 range, music may go ABOVE unity (100),
 * but never beyond [MAX] (150, i.e. 1.5).
 */
object MusicLevel {
    const val MAX = 150
    /**
     * Halves round up: 145 becomes 150 and 144 becomes 140; negatives become 0.
     */
    const val STEP = 10

    /** Clamp to [0, MAX] and snap to the nearest STEP, so only round 10% levels 0..150 come out. */
    fun normalize(v: Int): Int = ((v.coerceIn(0, MAX) + STEP / 2) / STEP * STEP)
        .coerceIn(0, MAX)

    /** Parse a level string; null or unparsable input defaults to unity (100). */
    fun parse(v: String?): Int = normalize(v?.trim()?.toIntOrNull() ?: 100)
}
