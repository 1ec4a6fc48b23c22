package com.zenvovan.fm.host

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.SwingUtilities

/**
 * Captures Compose-Desktop and uncaught thread exceptions and appends them to a log file (see [file]).
 *
 * Two layers feed the log:
 *  - Compose' own [WindowExceptionHandlerFactory] (exceptions inside a window's content),
 *  - the JVM default uncaught-exception handler, chained to any previously installed handler.
 * Best-effort and never throws: a failure to write the log must not crash the app.
 */
object HostUiErrors {
    /**
     * Formatting an Instant with date fields needs a zone, so the system zone is attached here;
     * without it format() would throw.
     */
    private val stamp: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

    /** `host-ui.log` next to the station config. */
    fun file(stationFile: File? = StationConfig.defaultFile()): File =
        File((stationFile ?: StationConfig.defaultFile()).absoluteFile.parentFile, "host-ui.log")

    /** Append one throwable's message + stack trace to the log, guarded by a single monitor.
     *  A missing or blank message is written as "Unknown error". Once the file exceeds ~2 MB it is
     *  cut down to its most recent 1,000,000 characters. Best-effort otherwise. */
    @Synchronized
    fun log(t: Throwable, where: String = "ui", file: File = file()) {
        try {
            // Creates the directory on first use; any failure here is swallowed like the rest.
            file.parentFile?.mkdirs()
            val sw = StringWriter()
            t.printStackTrace(PrintWriter(sw))
            val msg = t.message?.takeIf { it.isNotBlank() } ?: "Unknown error"
            val header = "${stamp.format(Instant.now())} [$where] ${t.javaClass.name}: $msg"
            file.appendText("$header\n$sw\n")
            // Length is in bytes but takeLast counts characters, so a trim may start mid-entry.
            // For example, a 2.1 MB log keeps its last 1,000,000 characters.
            if (file.length() > 2_000_000L) {
                // Keep only the recent tail of an over-size log (best-effort; never crash over a log).
                val tail = file.readText().takeLast(1_000_000)
                // The trim runs after the append, so the newest entry always survives it.
                file.writeText(tail)
            }
        } catch (_: Throwable) { /* never let logging crash the app */ }
    }

    /** Compose window-level: catch synchronously-thrown exceptions inside the window's content. */
    @OptIn(ExperimentalComposeUiApi::class)
    val factory: WindowExceptionHandlerFactory = WindowExceptionHandlerFactory { _ ->
        WindowExceptionHandler { t -> log(t, "compose") }
    }

    /** Process-wide fall-back: the JVM default uncaught handler, chained so any earlier handler still runs.
     *  Call once at startup. */
    fun installDefault() {
        // Captured before installing, so prev is the earlier handler and not this lambda.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { th, t ->
            log(t, "thread ${th.name}")
            // delegate to the handler that was installed before this one
            if (prev != null && prev !== Thread.getDefaultUncaughtExceptionHandler()) {
                try { prev.uncaughtException(th, t) } catch (_: Throwable) {}
            }
        }
    }

    /** Run an operation on the Event Dispatch Thread, with exceptions logged instead of propagated.
     *  Runs inline when already on the EDT, otherwise is queued with invokeLater. */
    fun onUi(block: () -> Unit) {
        // runCatching catches every Throwable, so nothing reaches the EDT's own handler. From the
        // EDT, block runs synchronously before onUi returns.
        val run = Runnable { runCatching { block() }.onFailure { log(it, "onUi") } }
        if (SwingUtilities.isEventDispatchThread()) run.run() else SwingUtilities.invokeLater(run)
    }
}
