/*
 * Holds fixed colors in one object, so the rest of the host code can read its palette from a
 * single place.
 */
package com.zenvovan.fm.host

import androidx.compose.ui.graphics.Color

/**
 * Shared visual tokens.
 */
object RadioBrand {
    /**
     * Each value is ARGB with alpha in the top byte, and every entry uses full alpha, so none is
     * translucent.
     */
    val night: Color = Color(0xFF0B1B3A)
    val navy: Color = Color(0xFF14295A)
    val gold: Color = Color(0xFFF2B705)
    val live: Color = Color(0xFFE53935)
    val paper: Color = Color(0xFFF7F8FC)
    val buy: Color = Color(0xFF1E9E5A)
    val sell: Color = Color(0xFFD93A3A)
    val neutral: Color = Color(0xFF6B7280)
    val card: Color = Color(0xFFFFFFFF)
    val cardMuted: Color = Color(0xFFEEF1F8)
}
