/*
 * Writes and reads mono 16-bit PCM WAV data at 22050 Hz. streamingWavHeader emits a 44-byte header
 * whose RIFF and data sizes are -1, for streams of unknown length. pcmWav wraps a known buffer
 * with exact sizes. fromWav walks the chunks of a 16-bit WAV and returns an AudioClip resampled to
 * RATE, keeping only the first channel.
 */
package com.zenvovan.fm.host

import java.nio.ByteBuffer
import java.nio.ByteOrder

object Audio {
  const val RATE = 22050
  /**
   * Mono at 2 bytes per sample gives 44100 bytes per second.
   */
  const val BYTES_PER_SEC = RATE * 1 * 2

  fun streamingWavHeader(): ByteArray {
    val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()); b.putInt(-1); b.put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()); b.putInt(16)
    b.putShort(1); b.putShort(1)
    b.putInt(RATE); b.putInt(BYTES_PER_SEC); b.putShort(2); b.putShort(16)
    b.put("data".toByteArray()); b.putInt(-1)
    return b.array()
  }

  fun pcmWav(pcm: ByteArray): ByteArray {
    val b = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the PCM.
    b.put("RIFF".toByteArray()); b.putInt(36 + pcm.size); b.put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()); b.putInt(16)
    b.putShort(1); b.putShort(1)
    b.putInt(RATE); b.putInt(BYTES_PER_SEC); b.putShort(2); b.putShort(16)
    b.put("data".toByteArray()); b.putInt(pcm.size)
    b.put(pcm)
    return b.array()
  }

  fun fromWav(bytes: ByteArray): AudioClip {
    val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // Skip the 12-byte RIFF/WAVE preamble to reach the first chunk.
    var pos = 12
    var ch = 1
    var rate = RATE
    var bits = 16
    while (pos + 8 <= bytes.size) {
      val id = String(bytes, pos, 4); val size = bb.getInt(pos + 4)
      if (id == "fmt ") { ch = bb.getShort(pos + 10).toInt(); rate = bb.getInt(pos + 12); bits = bb.getShort(pos + 22).toInt() }
      if (id == "data") {
        require(bits == 16) { "only 16-bit WAV supported" }
        // A negative or overlong data size, such as the -1 from streamingWavHeader, is clamped to
        // the end of the array.
        val start = pos + 8; val end = if (size >= 0 && start + size <= bytes.size) start + size else bytes.size
        val src = (end - start) / (2 * ch)
        // Nearest-lower-frame resampling: 1000 frames at 44100 Hz give 500 output frames, and
        // output i reads source frame i*2.
        val outFrames = (src.toLong() * RATE / rate).toInt()
        val out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until outFrames) {
          val srcFrame = (i.toLong() * rate / RATE).toInt()
          out.putShort(bb.getShort(pos + 8 + srcFrame * 2 * ch))
        }
        return AudioClip(out.array())
      }
      // Chunks are padded to even length, so an odd size skips one extra byte.
      pos += 8 + size + (size and 1)
    }
    error("no data chunk")
  }
}
