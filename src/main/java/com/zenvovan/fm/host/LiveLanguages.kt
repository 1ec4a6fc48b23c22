package com.zenvovan.fm.host

import java.io.File

/**
 * The enabled announcer languages, re-read from disk whenever the config file
 * changes. If the re-read fails, the previously cached list is kept.
 */
class LiveLanguages(
    private val cfg: StationConfig,
    private val file: File?,
) {
    @Volatile private var stamp = -1L
    @Volatile private var cached = cfg.enabledAnnouncerLanguages

    fun get(): List<String> {
        val f = file ?: return cached
        val m = f.lastModified()
        // The initial -1 never equals a real timestamp, so the first call always reloads.
        if (m != stamp) {
            stamp = m
            // A failed load keeps the old list and the new stamp.
            cached = runCatching { StationConfig.load(f).enabledAnnouncerLanguages }.getOrElse { cached }
        }
        return cached
    }
}
