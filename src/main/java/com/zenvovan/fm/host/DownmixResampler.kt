package com.zenvovan.fm.host

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Mono downmix + nearest-sample resampler to 22050 Hz, pull-driven.
 *
 * [offerInterleaved] downmixes incoming interleaved 16-bit frames to mono at
 * [srcRate] and appends them to a growable mono store. [pull] converts on
 * demand to 16-bit little-endian mono at 22050 Hz by picking (dropping or
 * duplicating) source samples at the exact source/out ratio, keeping its
 * position across calls.
 *
 * Output is produced ONLY when [pull] is called and never outruns the buffered
 * source: when the source runs out, [pull] simply returns fewer bytes.
 */
class DownmixResampler(private val srcRate: Int, private val channels: Int) {
    private var src = ShortArray(0)
    private var srcLen = 0
    private var produced = 0L           // output samples produced so far (global)
    private var base = 0L               // global index of src[0]

    /** Downmix interleaved frames to mono and append. */
    fun offerInterleaved(samples: ShortArray, len: Int) {
        // A trailing partial frame (len not a multiple of channels) is dropped.
        val frames = len / channels
        if (frames <= 0) return
        val mono = ShortArray(frames)
        var i = 0
        for (f in 0 until frames) {
            var sum = 0
            for (c in 0 until channels) sum += samples[i++]
            // The Int sum avoids short overflow, and the division truncates toward zero.
            mono[f] = (sum / channels).toShort()
        }
        if (srcLen + mono.size > src.size) {
            // Grows to at least double, at least 4096, and at least enough for this append.
            src = src.copyOf(maxOf(src.size * 2, 4096, srcLen + mono.size))
        }
        mono.copyInto(src, srcLen)
        srcLen += mono.size
    }

    /** Fill [dst] from [off] with up to [maxLen] bytes of 16-bit mono PCM at
     *  22050 Hz, taken from the buffered mono source. Returns bytes written.
     *  Never produces samples the source can't yet support. */
    fun pull(dst: ByteArray, off: Int, maxLen: Int): Int {
        val out = ByteBuffer.wrap(dst, off, maxLen).order(ByteOrder.LITTLE_ENDIAN)
        var wrote = 0
        val maxSamples = maxLen / 2  // mono 16-bit
        while (wrote < maxSamples) {
            // Global source index for the next output sample, floored. At 44100 Hz output sample 3
            // maps to 6; at 16000 Hz it maps to 3*16000/22050 = 2.
            val need = produced * srcRate / Audio.RATE
            val local = (need - base).toInt()
            // Output stops as soon as the needed sample is not yet buffered, and resumes here on
            // the next pull.
            if (local < 0 || local >= srcLen) break           // wait for more source
            out.putShort(src[local]); produced += 1L; wrote++
        }
        // discard source samples that are already behind the read position
        val drop = (produced * srcRate / Audio.RATE - base).toInt().coerceIn(0, srcLen)
        if (drop > 0) { src.copyInto(src, 0, drop, srcLen); srcLen -= drop; base += drop }
        return wrote * 2
    }
}
