package com.zenvovan.fm.host

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URI
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * Plays an audio clip from an http(s) URL through the default output. Best-effort:
 * any error (bad URL, unsupported format, no audio device) is swallowed and the
 * call simply returns without audio. Blocks until playback finishes.
 */
object RadioAdAudio {
    fun playOnce(url: String) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) return
            val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                // A stalled connect or read throws after these limits and is swallowed, so the
                // call returns without audio.
                connectTimeout = 4000
                readTimeout = 30000
            }
            // Closed in the finally below, so a read or write that throws still releases the line.
            var opened: SourceDataLine? = null
            try {
                if (conn.responseCode !in 200..299) return
                conn.inputStream.use { raw ->
                    val pcm = runCatching {
                        // getAudioInputStream needs a stream that supports mark/reset to detect
                        // the format, which the raw HTTP stream may lack.
                        AudioSystem.getAudioInputStream(BufferedInputStream(raw))
                    }.getOrNull() ?: return // unsupported container → silent
                    pcm.use { ais ->
                        val line = AudioSystem.getSourceDataLine(ais.format).also { opened = it }
                        line.open(ais.format)
                        line.start()
                        val buf = ByteArray(4096)
                        while (true) {
                            val n = ais.read(buf)
                            if (n < 0) break
                            line.write(buf, 0, n)
                        }
                        // drain blocks until queued samples have played; closing first would cut
                        // off the end of the clip.
                        line.drain()
                        line.stop()
                        line.close()
                    }
                }
            } finally {
                runCatching { opened?.close() }
                conn.disconnect()
            }
        } catch (_: Throwable) {
            // swallow — playback is best-effort
        }
    }
}
