/*
 * Records the time of the latest speech; active stays true for HOLD_MS after mark, and is false
 * before any mark.
 */
package com.zenvovan.fm.host

import java.util.concurrent.atomic.AtomicLong

object SpeechOnAir {
    const val HOLD_MS = 1500L
    private val last = AtomicLong(0L)

    fun mark(nowMs: Long = System.currentTimeMillis()) { last.set(nowMs) }

    fun active(nowMs: Long = System.currentTimeMillis()): Boolean =
        last.get() > 0 && nowMs - last.get() < HOLD_MS

    internal fun reset() { last.set(0L) }
}
