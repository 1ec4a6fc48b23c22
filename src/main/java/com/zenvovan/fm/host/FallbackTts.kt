package com.zenvovan.fm.host

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Try engines in order; the first available one that produces audio wins.
 *  If every engine is unavailable or fails, a soft chime is returned instead.
 *  [lastUsed] reports which engine spoke. */
class FallbackTts(private val engines: List<TtsEngine>) : TtsEngine {
    override val name: String get() = engines.joinToString(">") { it.name }
    var lastUsed: String = ""
        private set

    override fun synthesize(text: String, lang: String): AudioClip {
        for (e in engines) {
            if (!e.available()) continue
            try {
                // lastUsed changes only after an engine returns audio.
                e.synthesize(text, lang).let {
                    lastUsed = e.name; return it
                }
            } catch (_: Exception) { /* try next engine */ }
        }
        lastUsed = "chime"
        return chime()
    }

    /** A short 880 Hz chime, 22050 mono int16 (0.5s), fading out. */
    private fun chime(): AudioClip {
        // dur is 11025 samples, which makes a 22050-byte buffer.
        val sr = Audio.RATE; val dur = sr / 2
        val b = ByteBuffer.allocate(dur * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until dur) {
            val env = 1.0 - (i.toDouble() / dur)              // fade out
            // The peak is 6000 of 32767, fading linearly toward 0 by the last sample.
            val v = (sin(2 * PI * 880 * i / sr) * 6000 * env).toInt()
            b.putShort(v.toShort())
        }
        return AudioClip(b.array())
    }
}
