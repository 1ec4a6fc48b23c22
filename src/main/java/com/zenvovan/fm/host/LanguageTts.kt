package com.zenvovan.fm.host

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Urdu and Hindi clips come from the first working engine in the other chain;
 * every other language from the first working engine in the English chain.
 * When no engine in the chain produces a clip, a short chime is returned.
 */
class LanguageTts(
    private val english: List<TtsEngine>,
    private val other: List<TtsEngine>,
) : TtsEngine {
    override var lastVoice: String = ""

    override fun synthesize(text: String, lang: String): AudioClip {
        // Only the first two letters are compared, lowercased, so "hi-IN" or "UR" also use the
        // other chain.
        val chain = if (lang.lowercase().take(2) in setOf("ur", "hi")) other else english
        for (e in chain) {
            if (!e.available() || !e.supports(lang)) continue
            try {
                // lastVoice changes only after an engine returns a clip.
                return e.synthesize(text, lang).also { lastVoice = e.name }
            } catch (ex: Exception) {
                // try the next engine in the chain
            }
        }
        lastVoice = "chime"
        return chime()
    }

    override val name: String
        get() = "lang:" + (english + other).distinctBy { it.name }.joinToString(">") { it.name }

    /** Half a second of a fading 880 Hz tone, 16-bit little-endian PCM at 22050 Hz. */
    private fun chime(): AudioClip {
        // Half a second at 22050 Hz is 11025 samples of 2 bytes each, so 22050 bytes.
        val pcm = ByteBuffer.allocate(Audio.RATE / 2 * 2).order(ByteOrder.LITTLE_ENDIAN)
        val n = Audio.RATE / 2
        for (i in 0 until n) {
            val t = i.toDouble() / Audio.RATE
            // The envelope falls linearly from 1 toward 0 across the clip.
            val env = 1.0 - i.toDouble() / n
            // The peak is 6000, which stays well inside the 16-bit range.
            val v = sin(2 * PI * 880 * t) * 6000 * env
            pcm.putShort(v.toInt().toShort())
        }
        return AudioClip(pcm.array())
    }
}
