package com.zenvovan.fm.host

import java.io.InputStream
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer

/**
 * Decodes an MP3 stream through JLayer and serves it as [TrackSource] PCM, downmixed and resampled
 * by [DownmixResampler].
 */
class Mp3Decoder(private val raw: InputStream) : TrackSource {
  private val bitstream = Bitstream(raw)
  private val decoder = Decoder()
  private var resampler: DownmixResampler? = null
  private var eof = false

  override fun read(buf: ByteArray, off: Int, len: Int): Int {
    // Odd lengths round down to whole 16-bit samples.
    val want = len - len % 2
    if (want <= 0) return 0
    var filled = 0
    // Loops while at least 2 bytes remain, pulling from the resampler and feeding frames when it
    // is empty.
    while (filled + 1 < want) {
      val n = resampler?.pull(buf, off + filled, want - filled) ?: 0
      if (n > 0) { filled += n; continue }
      if (eof || !feed()) { eof = true; break }
    }
    // A partial read returns its count first. -1 is returned only when nothing was filled after
    // end of stream.
    return if (filled == 0 && eof) -1 else filled
  }

  /** Decode one MP3 frame into the resampler. Returns false at end of stream or on a bad frame after audio started. */
  private fun feed(): Boolean {
    // A null header ends the stream. A read error ends it too, but throws if no frame has decoded
    // yet.
    val header = try { bitstream.readFrame() } catch (e: Exception) { eof = true; if (resampler == null) throw MusicUrlException("not a playable MP3"); return false } ?: run { eof = true; return false }
    try {
      val out = decoder.decodeFrame(header, bitstream) as SampleBuffer
      val n = out.bufferLength
      val ch = out.channelCount.coerceAtLeast(1)
      val freq = out.sampleFrequency
      if (freq <= 0 || freq > 96000) throw MusicUrlException("MP3 sample rate is not supported")
      // Only the first bufferLength samples are taken.
      val frame = out.buffer.copyOf(n) // interleaved s16 samples
      // The resampler is built from the first frame's rate and channel count.
      if (resampler == null) resampler = DownmixResampler(freq, ch)
      resampler!!.offerInterleaved(frame, n)
      return true
    } catch (e: MusicUrlException) {
      throw e
    } catch (e: Exception) {
      // A bad frame after audio has been decoded ends the track; one before any audio fails it.
      eof = true
      if (resampler == null) throw MusicUrlException("not a playable MP3")
      return false
    } finally {
      // Runs on every path so the bitstream moves past this frame.
      runCatching { bitstream.closeFrame() }
    }
  }

  /**
   * Separate runCatching blocks close the raw stream even if closing the bitstream throws.
   */
  override fun close() { runCatching { bitstream.close() }; runCatching { raw.close() } }
}
