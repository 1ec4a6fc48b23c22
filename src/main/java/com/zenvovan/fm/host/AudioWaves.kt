/*
 * Produces animated audio-level bars. AudioWaves.levels computes each bar's height from three
 * summed sine waves of time and bar position. AudioWaveBars updates a frame clock on every frame
 * while active, then draws rounded bars centred vertically, with opacity rising with height.
 * isAudio treats media as audio when either its kind or Ads.kindOf(url) says so.
 */
package com.zenvovan.fm.host

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

object AudioWaves {
  const val BARS = 24
  const val MIN = 0.12f
  const val REST = 0.18f

  fun levels(tMs: Long, bars: Int = BARS, active: Boolean = true): List<Float> {
    // Inactive bars all sit at the flat REST height.
    if (!active) return List(bars) { REST }
    val t = tMs / 1000.0
    return List(bars) { i ->
      val p = i.toDouble() / bars
      // The weights sum to 1, so v stays in [0, 1]. It maps linearly into [MIN, 1], e.g. v=0 gives
      // 0.12 and v=1 gives 1.0.
      val v = (0.55 * abs(sin(2 * PI * (1.3 * t + p * 1.7))) +
               0.30 * abs(sin(2 * PI * (2.9 * t + p * 3.1) + i)) +
               0.15 * abs(sin(2 * PI * (5.3 * t + p * 7.0) + i * 2))).toFloat()
      (MIN + (1 - MIN) * v).coerceIn(MIN, 1f)
    }
  }

  fun isAudio(kind: String, url: String): Boolean =
    kind.equals("audio", true) || Ads.kindOf(url) == "audio"
}

/** Animated audio-level bars, driven by frame time while [active]. */
@Composable
fun AudioWaveBars(active: Boolean, color: Color, modifier: Modifier = Modifier, bars: Int = AudioWaves.BARS) {
    val frame = remember { mutableStateOf(0L) }
    LaunchedEffect(active) {
        // The effect restarts whenever active changes. When inactive it exits and frame keeps its
        // last value, but levels ignores the time and returns REST.
        if (!active) return@LaunchedEffect
        val start = withFrameMillis { it }
        while (true) { withFrameMillis { frame.value = it - start } }
    }
    val lv = AudioWaves.levels(frame.value, bars, active)
    Canvas(modifier) {
        // The gap is 35% of a bar slot, e.g. width 240 with 24 bars gives a gap of 3.5 and a bar
        // width of (240−80.5)/24 ≈ 6.65.
        val gap = size.width / bars * 0.35f
        val w = (size.width - gap * (bars - 1)) / bars
        lv.forEachIndexed { i, v ->
            val h = size.height * v
            drawRoundRect(
                color.copy(alpha = 0.55f + 0.45f * v),
                Offset(i * (w + gap), (size.height - h) / 2), Size(w, h), CornerRadius(w / 2, w / 2),
            )
        }
    }
}
