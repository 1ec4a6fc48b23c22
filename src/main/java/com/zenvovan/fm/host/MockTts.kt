package com.zenvovan.fm.host

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Test TTS that synthesizes no real speech: it returns a clip whose length scales with the text,
 * filled with alternating marker samples so tests can find TTS audio in mixed output.
 */
class MockTts(private val msPerChar: Int = 2) : TtsEngine {
  override val name = "mock"
  /** Full text of every utterance synthesized. */
  val spoken = mutableListOf<String>()

  override fun synthesize(text: String, lang: String): AudioClip {
    // Appends under the list's own lock.
    synchronized(spoken) { spoken.add(text) }
    // Default 2 ms per char, clamped to 200..10000 ms. 50 chars gives 100 ms, raised to 200 ms =
    // 4410 samples at 22050 Hz.
    val ms = (text.length * msPerChar).coerceIn(200, 10_000)
    val samples = Audio.RATE * ms / 1000
    // Alternate the two marker values so the clip stays findable after mixing.
    val bb = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until samples) bb.putShort(if (i % 2 == 0) MARKER_A else MARKER_B)
    return AudioClip(bb.array())
  }
  companion object {
    const val MARKER_A: Short = 0x1234
    const val MARKER_B: Short = -0x1235
    /** True if these little-endian s16 bytes contain the marker pattern A, B, A, B (i.e. TTS audio). */
    fun containsMarker(bytes: ByteArray): Boolean {
      // These are the little-endian bytes of MARKER_A and MARKER_B.
      val a = byteArrayOf(0x34, 0x12); val b = byteArrayOf(0xCB.toByte(), 0xED.toByte())
      val pat = a + b + a + b
      // Inputs shorter than the 8-byte pattern give an empty range and return false.
      for (i in 0..bytes.size - pat.size) {
        var m = true
        for (j in pat.indices) if (bytes[i + j] != pat[j]) { m = false; break }
        if (m) return true
      }
      return false
    }
  }
}
