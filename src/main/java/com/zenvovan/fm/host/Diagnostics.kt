package com.zenvovan.fm.host

import java.io.File
import java.lang.management.ManagementFactory

/**
 * Redacted diagnostics bundles for support. Everything routes through [redact] — secret-looking JSON fields,
 * secret query parameters and any long opaque token are scrubbed. [environment] reads live JVM info.
 */
object Diagnostics {

    /**
     * Group 1 keeps the quoted key and colon. Only a string value is masked, so numeric or null
     * values pass through.
     */
    private val SECRET_JSON = Regex("""(?i)("[a-z_]*(pass(code|word)?|token|secret|key|apikey|refresh)[a-z_]*"\s*:\s*)"[^"]*"""")
    private val SECRET_QUERY = Regex("""(?i)([?&](p|passcode|token|key|secret)=)[^&\s]+""")
    // Opaque long tokens: mixed letters+digits to avoid eating plain words.
    private val LONG_TOKEN = Regex("""\b(?=[A-Za-z0-9_\-]*\d)(?=[A-Za-z0-9_\-]*[A-Za-z])[A-Za-z0-9_\-]{32,}\b""")

    /** Scrub secrets out of [text]. Applied to every bundle built by [report]. */
    fun redact(text: String): String = text
        .replace(SECRET_JSON) { it.groupValues[1] + "\"***\"" }
        .replace(SECRET_QUERY) { it.groupValues[1] + "***" }
        .replace(LONG_TOKEN, "***")

    /** Last [lines] lines of a log file (best-effort), as a list. Missing file → empty. */
    fun tail(file: File?, lines: Int = 60): List<String> = try {
        // If the file is shorter than lines, takeLast returns the whole file. Any read failure
        // also yields an empty list.
        if (file == null || !file.isFile) emptyList() else file.readLines().takeLast(lines)
    } catch (_: Throwable) { emptyList() }

    /** OS / JVM / uptime / memory snapshot. */
    fun environment(): Map<String, String> {
        val rt = Runtime.getRuntime()
        val upSec = try {
            // Uptime comes in milliseconds. -1 marks it unavailable and is shown as "?". For
            // example, 5,430 s gives "1h 30m".
            ManagementFactory.getRuntimeMXBean().uptime / 1000
        } catch (_: Throwable) { -1L }
        return linkedMapOf(
            "os" to "${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})",
            "java" to (System.getProperty("java.version") ?: "?"),
            "uptime" to if (upSec < 0) "?" else "%dh %02dm".format(upSec / 3600, (upSec % 3600) / 60),
            "memory" to "${(rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)} MB used of ${rt.maxMemory() / (1024 * 1024)} MB",
        )
    }

    /** Assemble a full, redacted bundle from labelled status lines + the host-ui.log tail. */
    fun report(fields: Map<String, String>, errorTail: List<String>): String {
        val sb = StringBuilder()
        sb.appendLine("FM Radio Host diagnostics")
        sb.appendLine("version: $HOST_VERSION")
        (environment() + fields).forEach { (k, v) -> sb.appendLine("$k: $v") }
        sb.appendLine()
        sb.appendLine("Last UI errors (host-ui.log):")
        if (errorTail.isEmpty()) sb.appendLine("(none)") else errorTail.forEach { sb.appendLine(it) }
        // Redaction runs over the whole assembled text, so environment values, fields and log
        // lines are all scrubbed.
        return redact(sb.toString())
    }
}
