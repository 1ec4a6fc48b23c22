package com.zenvovan.fm.host

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.ranges.coerceIn

object AudioWaves {
  const val BARS = 24
  const val MIN = 0.12f
  const val REST = 0.18f

  fun levels(tMs: Long, bars: Int = BARS, active: Boolean = true): List<Float> {
    // Inactive bars all sit still at REST.
    if (!active) return List(bars) { REST }
    val t = tMs / 1000.0
    return List(bars) { i ->
      val p = i.toDouble() / bars
      // The weights 0.55 + 0.30 + 0.15 sum to 1, so v stays within 0..1 and each bar spans MIN..1.
      val v = (0.55 * abs(sin(2 * PI * (1.3 * t + p * 1.7))) +
               0.30 * abs(sin(2 * PI * (2.9 * t + p * 3.1) + i)) +
               0.15 * abs(sin(2 * PI * (5.3 * t + p * 7.0) + i * 2))).toFloat()
      (MIN + (1 - MIN) * v).coerceIn(MIN, 1f)
    }
  }

  /**
   * Matches the kind case-insensitively or by the URL's own kind.
   */
  fun isAudio(kind: String, url: String): Boolean =
    kind.equals("audio", true) || Ads.kindOf(url) == "audio"
}
