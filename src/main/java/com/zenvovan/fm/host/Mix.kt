package com.zenvovan.fm.host

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure, dependency-free audio mixing on little-endian PCM16: speech is summed over music that is
 * **ducked** while speech plays and scaled by the volume setting afterwards.
 */
object Mix {
  /**
   * Mix one window of speech over one window of music.
   *  - During `[0, speechBytes)` the music is **ducked** to a quarter of its [volumePercent] level.
   *  - After `[speechBytes, win)` music is scaled by [volumePercent]; 0 silences it.
   * Music is padded with silence or cut to the speech length.
   * Returns PCM16 of length `speech.size`, or [speech] itself when the music adds nothing.
   */
  fun speechOverMusic(
    speech: ByteArray,
    speechBytes: Int,
    music: ByteArray,
    volumePercent: Int,
    maxVolume: Int = 100,
  ): ByteArray {
    val vol = volumePercent.coerceIn(0, maxVolume)
    val n = speech.size / 2
    val musicBytes = ByteArray(speech.size)
    // The buffer starts zeroed, so short music ends in silence and extra music is cut.
    music.copyInto(musicBytes, 0, 0, minOf(music.size, speech.size))
    val sb = ByteBuffer.wrap(speech).order(ByteOrder.LITTLE_ENDIAN)
    val mb = ByteBuffer.wrap(musicBytes).order(ByteOrder.LITTLE_ENDIAN)
    val out = ByteArray(speech.size)
    val ob = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
    // Clamped to the speech buffer. An odd byte count rounds down to whole samples.
    val speechSamples = (speechBytes.coerceIn(0, speech.size)) / 2
    var changed = false
    for (i in 0 until n) {
      val s = sb.short.toInt()
      val m = mb.short.toInt()
      val den = if (i < speechSamples) DUCK_DEN else 1
      // At 80% during speech this is m*80/400, i.e. m/5. Integer division toward zero turns small
      // samples into 0.
      val scaled = (m.toLong() * vol) / (100L * den)
      if (scaled != 0L) changed = true
      val sum = s + scaled
      // Loud sums during speech, or after speech above 100% volume, go through the soft limiter.
      val v = if (i >= speechSamples && vol <= 100 || sum in -26000L..26000L) sum
        else (Loudness.limit(sum / 32768.0) * 32767.0).toLong()
      // Clamps to 16 bits whether or not the sum went through the limiter.
      ob.putShort(v.coerceIn(-32768L, 32767L).toInt().toShort())
    }
    // If every scaled music sample is zero (volume 0 or silent music), the original speech array
    // is returned.
    return if (changed) out else speech
  }

  const val DUCK_DEN = 4
}
