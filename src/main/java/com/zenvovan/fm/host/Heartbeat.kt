package com.zenvovan.fm.host

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Periodic heartbeat to the control plane with the station id and secret. */
class Heartbeat(
    private val client: ControlPlaneClient,
    private val stationId: String,
    private val secret: String,
    periodSec: Long = 60,
    /** Announcer language sent with each heartbeat; null = none. */
    private val announcerLanguage: String? = null,
    private val log: (String) -> Unit = {},
) : AutoCloseable {
    /** Time of the last successful heartbeat (ms). */
    @Volatile var lastOk: Long = 0
        private set
    @Volatile var lastError: String? = null
        private set
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "arz-heartbeat").apply { isDaemon = true }
    }

    init {
        // An initial delay of 0 sends the first beat at construction. beat() catches exceptions
        // because scheduleAtFixedRate never runs a task again after it throws.
        exec.scheduleAtFixedRate({ beat() }, 0, periodSec, TimeUnit.SECONDS)
    }

    private fun beat() {
        try {
            client.heartbeat(stationId, secret, announcerLanguage)
            lastOk = System.currentTimeMillis()
            // Recovery is logged only after a failed beat.
            if (lastError != null) log("control plane: heartbeat OK")
            lastError = null
        } catch (e: Exception) {
            // Log only when the error changes, to avoid flooding the log
            // on every beat while the server is down.
            if (lastError != e.message) log("control plane: heartbeat failed (${e.message})")
            // Errors are compared by message, so a failure with a null message right after a
            // success is not logged.
            lastError = e.message
        }
    }

    // shutdownNow interrupts a beat in progress, and the daemon thread never keeps the JVM alive.
    override fun close() { exec.shutdownNow() }
}
