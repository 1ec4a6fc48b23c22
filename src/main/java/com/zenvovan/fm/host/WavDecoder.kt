/*
 * Parses a RIFF/WAVE header in the constructor, rejecting anything but 16-bit PCM mono or stereo
 * up to 96000 Hz, and leaves the stream just past the data chunk header. read pulls converted
 * output from the DownmixResampler; when it yields nothing, feed reads a frame-aligned block
 * through readRaw, decodes little-endian samples and offers them. dataLeft counts the data-chunk
 * bytes still unread, and eof latches once feeding fails.
 */
package com.zenvovan.fm.host

import java.io.InputStream
import java.io.PushbackInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the WAV header (RIFF chunks skipped until 'data') and streams the 16-bit PCM
 *  through a DownmixResampler. */
class WavDecoder(raw: InputStream) : TrackSource {
  /**
   * A capacity of 16 is more than the largest partial frame (3 bytes in stereo), so the unread in
   * readRaw always fits.
   */
  private val input = PushbackInputStream(raw, 16)
  private val channels: Int
  private val frameBytes: Int
  private var dataLeft: Long
  private val resampler: DownmixResampler
  private var eof = false

  init {
    val riff = readFully(12)
    if (String(riff, 0, 4) != "RIFF" || String(riff, 8, 4) != "WAVE") {
      throw MusicUrlException("not a WAV file")
    }
    var ch = 0
    var rate = 0
    var bits = 0
    var fmt = false
    var left = -1L
    while (left < 0L) {
      val hdr = readFully(8)
      val id = String(hdr, 0, 4, Charsets.ISO_8859_1)
      // Chunk sizes are unsigned 32-bit little-endian.
      val ul = ByteBuffer.wrap(hdr, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
      when (id) {
        "fmt " -> {
          // Under 16 bytes cannot hold the fields read below; anything over 1 MiB is refused
          // before allocating.
          if (ul < 16 || ul > 1 shl 20) throw MusicUrlException("WAV must be PCM 16-bit")
          val b = readFully(ul.toInt())
          val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
          val fmtTag = bb.short.toInt()
          ch = bb.short.toInt()
          rate = bb.int
          // Byte rate and block align are read past without being checked.
          bb.int
          bb.short
          bits = bb.short.toInt()
          if (fmtTag != 1 || bits != 16) throw MusicUrlException("WAV must be PCM 16-bit")
          if (ch != 1 && ch != 2) throw MusicUrlException("WAV must be mono or stereo")
          if (rate !in 1..96000) throw MusicUrlException("WAV sample rate is not supported")
          fmt = true
        }
        "data" -> {
          // A data chunk that comes before fmt is rejected.
          if (!fmt) throw MusicUrlException("not a WAV file")
          // Implausibly large sizes are treated as unbounded; reading then stops at end of stream.
          left = if (ul > 2_000_000_000L) Long.MAX_VALUE / 4 else ul
        }
        else -> {
          // Other chunks are skipped, up to a size limit.
          if (ul > 16_000_000) throw MusicUrlException("WAV header too large")
          skip(ul)
        }
      }
      // Chunks are padded to even length, so a chunk of size 17 takes 18 bytes.
      if (id != "data" && ul % 2 == 1L) skip(1)
    }
    channels = ch
    frameBytes = ch * 2
    dataLeft = left
    resampler = DownmixResampler(rate, ch)
  }

  // Fills whole 16-bit samples only; returns -1 once the data is exhausted.
  override fun read(buf: ByteArray, off: Int, len: Int): Int {
    // Rounds down to whole samples, so a len of 7 fills at most 6 bytes.
    val want = len - (len % 2)
    if (want <= 0) return 0
    var filled = 0
    while (filled + 1 < want) {
      val n = resampler.pull(buf, off + filled, want - filled)
      if (n > 0) {
        filled += n
        continue
      }
      // Once feed fails, eof stays set and later calls no longer touch the input.
      if (eof || !feed()) {
        eof = true
        break
      }
    }
    // -1 only when nothing was produced; a partial fill is returned as it is.
    return if (filled == 0 && eof) -1 else filled
  }

  private fun feed(): Boolean {
    // A trailing partial frame is dropped.
    if (dataLeft < frameBytes) {
      dataLeft = 0
      return false
    }
    val chunk = minOf(4096L, dataLeft).toInt()
    // Rounds down to whole frames, but keeps at least one frame.
    val tmp = ByteArray(maxOf(chunk - chunk % frameBytes, frameBytes))
    val n = readRaw(tmp)
    // Only readRaw's -1 is below frameBytes: the stream ended before a whole frame.
    if (n < frameBytes) return false
    val shorts = ShortArray(n / 2)
    ByteBuffer.wrap(tmp, 0, n)
      .order(ByteOrder.LITTLE_ENDIAN).let { bb ->
        var i = 0
        while (i < shorts.size) {
          shorts[i] = bb.short
          i++
        }
      }
    resampler.offerInterleaved(shorts, shorts.size)
    return true
  }

  // Reads up to buf.size bytes, never crossing the data chunk end, aligned to frames.
  private fun readRaw(buf: ByteArray): Int {
    // Capping at dataLeft keeps the read inside the data chunk.
    val max = minOf(buf.size.toLong(), dataLeft).toInt()
    var o = 0
    while (o < frameBytes) {
      val r = input.read(buf, o, max - o)
      if (r < 0) {
        dataLeft = 0
        return if (o >= frameBytes) o - (o % frameBytes) else -1
      }
      o += r
    }
    val rem = o % frameBytes
    // With stereo and 4095 bytes read, 3 are pushed back and 4092 are returned.
    if (rem > 0) input.unread(buf, o - rem, rem)
    val aligned = o - rem
    dataLeft -= aligned.toLong()
    return aligned
  }

  private fun readFully(n: Int): ByteArray {
    val b = ByteArray(n)
    var o = 0
    while (o < n) {
      val r = input.read(b, o, n - o)
      if (r < 0) throw MusicUrlException("truncated audio")
      o += r
    }
    return b
  }

  private fun skip(n: Long) {
    val tmp = ByteArray(4096)
    var left = n
    while (left > 0) {
      val r = input.read(tmp, 0, minOf(tmp.size.toLong(), left).toInt())
      if (r < 0) throw MusicUrlException("truncated audio")
      left -= r.toLong()
    }
  }

  override fun close() {
    // Close errors are ignored.
    runCatching { input.close() }
  }
}
