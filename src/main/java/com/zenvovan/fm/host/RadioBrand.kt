package com.zenvovan.fm.host

import androidx.compose.ui.graphics.Color

/**
 * Shared visual tokens.
 */
object RadioBrand {
    /**
     * Packed ARGB values; the leading FF alpha makes every token fully opaque.
     */
    val Night: Color = Color(0xFF0B1B3A)
    val Navy: Color = Color(0xFF14295A)
    val Gold: Color = Color(0xFFF2B705)
    val Live: Color = Color(0xFFE53935)
    val Paper: Color = Color(0xFFF7F8FC)
    val Buy: Color = Color(0xFF1E9E5A)
    val Sell: Color = Color(0xFFD93A3A)
    val Neutral: Color = Color(0xFF6B7280)
    val Card: Color = Color(0xFFFFFFFF)
    val CardMuted: Color = Color(0xFFEEF1F8)
}
