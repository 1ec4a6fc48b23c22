package com.zenvovan.fm.host

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Simple, dependency-free loudness normalization for spoken segments. Operates on little-endian
 * PCM16. Uses a two-stage safety: a soft limiter plus a hard clamp to the 16-bit range so narration
 * can be brought up to a consistent level without clipping.
 *
 * This is not a broadcast-certified loudness meter; it uses a simple RMS figure and a peak ceiling.
 */
object Loudness {
  /** Target RMS level for spoken word. */
  const val SPEECH_TARGET_RMS_DB = -14.0
  /** Never boost a (nearly) silent segment insanely — cap the applied gain. */
  const val SPEECH_MAX_GAIN_DB = 24.0
  /** Output ceiling to leave headroom (−1 dBFS). */
  const val CEILING_DB = -1.0

  fun dbToLin(db: Double) = 10.0.pow(db / 20.0)
  /**
   * Values at or below 1e-9 report -120 dB, which keeps log10 away from zero and gives silence a
   * finite floor.
   */
  fun linToDb(x: Double) = if (x <= 1e-9) -120.0 else 20.0 * log10(x)

  fun samples(pcm: ByteArray): ShortArray {
    val bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
    // An odd trailing byte is dropped, so a 5-byte input yields 2 samples.
    val s = ShortArray(pcm.size / 2)
    for (i in s.indices) s[i] = bb.short
    return s
  }

  fun bytes(s: ShortArray): ByteArray {
    val bb = ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (v in s) bb.putShort(v)
    return bb.array()
  }

  /** RMS and peak levels (dBFS) of a PCM16 segment. */
  data class Level(val rmsDb: Double, val peakDb: Double)

  fun measure(pcm: ByteArray): Level {
    val s = samples(pcm)
    if (s.isEmpty()) return Level(-120.0, -120.0)
    var peak = 0
    for (v in s) peak = maxOf(peak, abs(v.toInt()))
    // Gate out extended near-silence so pauses/mute do not drag speech down to a false -120 dBFS.
    // This is intentionally simple and dependency-free; it is still an RMS-plus-peak narration leveler,
    // not a full gated-loudness meter.
    val gate = maxOf(64, peak / 32)
    /**
     * Only samples at or above the gate count toward RMS. With peak 16000 the gate is 500; for
     * peaks below 2048 it stays at 64.
     */
    var sum = 0.0
    var n = 0
    for (v in s) {
      val a = abs(v.toInt())
      if (a >= gate) {
        sum += a.toDouble() * a
        n++
      }
    }
    /**
     * If no sample reaches the gate, RMS is 0 and reports as -120 dB.
     */
    val rms = if (n == 0) 0.0 else sqrt(sum / n) / 32768.0
    return Level(linToDb(rms), linToDb(peak / 32768.0))
  }

  /** Smooth soft limiter above a knee at 80% of the ceiling; output approaches but never exceeds the ceiling. */
  fun limit(x: Double, ceiling: Double = dbToLin(CEILING_DB)): Double {
    val knee = ceiling * 0.8
    val a = abs(x)
    if (a <= knee) return x
    // With the -1 dBFS ceiling (about 0.891), the knee is about 0.713. tanh stays below 1, so
    // output stays under the ceiling.
    val y = knee + (ceiling - knee) * tanh((a - knee) / (ceiling - knee))   // smoothly approaches ceiling
    return if (x < 0) -y else y
  }

  /**
   * Raise spoken segments toward [targetRmsDb] without over-boosting short weak generations, then
   * soft-limit toward the output ceiling.
   */
  fun normalizeSpeech(pcm: ByteArray, targetRmsDb: Double = SPEECH_TARGET_RMS_DB): ByteArray {
    val lvl = measure(pcm)
    // A peak below -80 dBFS returns the input array itself, not a copy.
    if (lvl.peakDb < -80.0) return pcm // effectively silent — don't inject a noise floor
    // Cuts are at most 12 dB and boosts at most 24 dB. An RMS of -30 dB gets +16 dB against the
    // -14 target.
    val gainDb = (targetRmsDb - lvl.rmsDb).coerceIn(-12.0, SPEECH_MAX_GAIN_DB)
    val g = dbToLin(gainDb)
    val s = samples(pcm)
    val out = ShortArray(s.size)
    for (i in s.indices) {
      val v = s[i].toDouble() / 32768.0 * g
      // The limiter keeps output near ±0.891, so ×32767 fits in 16 bits. The clamp is the hard
      // second stage.
      out[i] = (limit(v) * 32767.0).toInt().coerceIn(-32768, 32767).toShort()
    }
    return bytes(out)
  }
}
