package com.zenvovan.fm.host

import java.io.File

/**
 * Reads the station config freshly from disk whenever the file changes.
 *
 * The file's last-modified timestamp is polled on each call; the actual re-read
 * only happens when it differs from the last one seen. If the re-read fails, the
 * previously cached config is kept.
 */
class LiveConfig(
    private val cfg: StationConfig,
    private val file: File?,
) {
    @Volatile private var stamp = -1L
    @Volatile private var cached = cfg

    fun get(): StationConfig {
        val f = file ?: return cached
        // A missing file reports 0, which differs from the initial -1, so the first call always
        // attempts a load.
        val m = f.lastModified()
        if (m != stamp) {
            stamp = m
            // The stamp is kept even when loading fails, so a broken file is not retried until it
            // changes again.
            cached = runCatching { StationConfig.load(f) }.getOrElse { cached }
        }
        return cached
    }
}
