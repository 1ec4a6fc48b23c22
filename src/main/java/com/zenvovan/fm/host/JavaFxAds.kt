package com.zenvovan.fm.host

import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Platform

/**
 * The Host's tap onto the JavaFX runtime for ads.
 *
 * Ads must never be able to break the Host, so anything that can throw is
 * confined here: a missing/unusable `javafx.media` runtime simply leaves
 * [available] false.
 */
object JavaFxAds {

    /**
     * This is set once the first attempt ends, success or failure, so a failed start is never
     * retried.
     */
    private val started = AtomicBoolean(false)

    @Volatile
    var available = false
        private set

    /** Start the JavaFX toolkit (idempotent). Returns true once the media
     *  runtime is known to be usable. */
    fun ensureStarted(): Boolean {
        // Lock-free fast path. The check is repeated under the lock so that only one thread starts
        // the toolkit.
        if (started.get()) return available
        synchronized(this) {
            if (started.get()) return available
            available = runCatching {
                Class.forName("javafx.scene.media.MediaPlayer") // runtime on classpath?
                // Keeps the toolkit alive when no JavaFX window is open.
                Platform.setImplicitExit(false)
                val latchOk = AtomicBoolean(false)
                try {
                    // Throws IllegalStateException when the toolkit was already started.
                    Platform.startup { latchOk.set(true) }
                } catch (e: IllegalStateException) {
                    // Toolkit already running.
                    latchOk.set(true)
                }
                // Wait (bounded) for the toolkit to come up.
                var spins = 0
                // Waits at most 100 × 20 ms, about 2 s; only the latch or the limit ends the loop.
                while (!latchOk.get() && spins < 100) { Thread.sleep(20); spins++ }
                latchOk.get() || Platform.isFxApplicationThread()
            }.getOrDefault(false)
            started.set(true)
            return available
        }
    }

    /** Run [block] on the JavaFX thread. Returns true if it was queued/run,
     *  false if JavaFX is unavailable. Never throws. */
    fun runLater(block: () -> Unit): Boolean {
        if (!ensureStarted()) return false
        if (Platform.isFxApplicationThread()) {
            // On the JavaFX thread the block runs at once, and its exceptions are swallowed.
            runCatching(block)
            return true
        }
        return runCatching { Platform.runLater { runCatching(block) }; true }.getOrDefault(false)
    }
}
