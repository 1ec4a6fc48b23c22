package com.zenvovan.fm.host

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs [capture] through [post] (the caller's own serial thread), at most one
 * capture at a time. Readers only ever get the cached [latest] value and never
 * call [capture] themselves. [stalled] reports a capture that has been pending
 * for longer than `stallMs`.
 */
class FramePump<T>(
    private val post: (Runnable) -> Boolean,
    private val capture: () -> T?,
) {
    private val inFlight = AtomicBoolean(false)
    private val inFlightSince = AtomicLong(0)

    @Volatile
    var latest: T? = null
        private set

    /** True when a [tick] call sees [inFlight] set for longer than `stallMs`.
     *  Only updated by ticks that find a capture still pending. */
    @Volatile
    var stalled: Boolean = false
        private set

    /**
     * Starts a capture asynchronously if none is already running and returns
     * the most recent frame captured so far (null until the first one).
     * Never blocks the calling thread.
     */
    fun tick(nowMs: Long = System.currentTimeMillis(), stallMs: Long = 3000): T? {
        // Only the tick that flips the flag posts a job. Concurrent ticks fall into the stall
        // branch instead.
        if (inFlight.compareAndSet(false, true)) {
            // This is the start time for the stall check. With since 6500, now 10000 and stallMs
            // 3000, the wait is 3500 > 3000, so the capture counts as stalled.
            inFlightSince.set(nowMs)
            val posted = try {
                post(Runnable {
                    try {
                        val frame = capture()
                        // A null result keeps the previous frame, just like a thrown failure.
                        if (frame != null) latest = frame
                    } catch (t: Throwable) {
                        // A failed capture keeps the previous frame; the flag is
                        // released in finally so the next tick() can post again.
                    } finally {
                        inFlight.set(false)
                    }
                })
            } catch (t: Throwable) {
                false
            }
            // If post refuses or throws, the job never runs to release the flag, so it is released
            // here. Otherwise every later tick would only measure a stall.
            if (!posted) inFlight.set(false)
        } else {
            // A previous capture is still pending: no new job, only measure
            // how long it has been waiting.
            stalled = (nowMs - inFlightSince.get()) > stallMs
        }
        return latest
    }

    /**
     * This leaves inFlight alone, so a capture already pending can set latest again afterwards.
     */
    fun clear() {
        latest = null
    }
}
