package com.zenvovan.fm.host

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The call-in activity log, `call-in.log` in the station folder: one timestamped line per event.
 * Cut to its newest half once it passes ~1 MB. Best-effort: never throws.
 */
object CallInFileLog {
    private val stamp: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

    fun file(dir: File): File = File(dir, "call-in.log")

    @Synchronized
    fun append(dir: File, msg: String) {
        try {
            val f = file(dir)
            dir.mkdirs()
            f.appendText("${stamp.format(Instant.now())} $msg\n")
            if (f.length() > 1_000_000L) f.writeText(f.readText().takeLast(500_000))
        } catch (_: Throwable) { /* never let logging break a call-in */ }
    }
}
