package com.zenvovan.fm.host

import androidx.compose.ui.graphics.Color

/**
 * Only live, paper and shadow have defaults. Every other color must be supplied.
 */
data class StudioColors(
    val night: Color,
    val panel: Color,
    val accent: Color,
    val accentDeep: Color,
    val glow: Color,
    val live: Color = Color(0xFFE53935),
    val ink: Color,
    val muted: Color,
    val paper: Color = Color(0xFFF7F8FC),
    val shadow: Color = Color.Black,
)
