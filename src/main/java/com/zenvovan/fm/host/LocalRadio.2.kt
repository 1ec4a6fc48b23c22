package com.zenvovan.fm.host

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Lays out one radio signal as a card with an accent stripe, its action, symbol, time,
// entry, stop-loss, take-profit and optional note.
@Composable
fun DesktopSignalCard(s: RadioSignal, modifier: Modifier = Modifier) {
    // The match ignores case, and any other action falls back to the neutral colour.
    val accent = when (s.action.uppercase()) {
        "BUY" -> RadioBrand.Buy
        "SELL" -> RadioBrand.Sell
        else -> RadioBrand.Neutral
    }
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = RadioBrand.Card, shadowElevation = 2.dp) {
        // The minimum intrinsic height bounds the row to its content, so the stripe's
        // fillMaxHeight matches the card's height instead of the incoming maximum constraint.
        Row(modifier = Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.width(6.dp).fillMaxHeight().background(accent))
            Column(modifier = Modifier.padding(12.dp).weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The background comes before the padding, so the tint covers the padded pill.
                    Text(text = s.action.uppercase(), color = accent, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Black,
                        modifier = Modifier.background(accent.copy(alpha = 0.15f), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 3.dp))
                    Spacer(Modifier.width(8.dp))
                    // The weight lets a long symbol shrink and ellipsize, so the time text keeps
                    // its space.
                    Text(text = RadioSignalsApi.formatPair(s.symbol), style = MaterialTheme.typography.titleSmall, color = RadioBrand.Night,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(text = RadioSignalsApi.formatTime(s.at), style = MaterialTheme.typography.labelSmall, color = RadioBrand.Neutral)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    DesktopMetric(label = "Entry", value = RadioSignalsApi.formatPrice(s.price), modifier = Modifier.weight(1f))
                    DesktopMetric(label = "SL", value = RadioSignalsApi.formatPrice(s.sl), modifier = Modifier.weight(1f))
                    // Shows the first target plus a count of the rest. Three targets give the
                    // first formatted price followed by " +2", and none gives a dash.
                    val tpValue = when {
                        s.tp.isEmpty() -> "—"
                        s.tp.size == 1 -> RadioSignalsApi.formatPrice(s.tp[0])
                        else -> RadioSignalsApi.formatPrice(s.tp[0]) + " +${s.tp.size - 1}"
                    }
                    // Weight 1.2 gives TP 1.2/3.2 of the row, so it is slightly wider for the
                    // suffix.
                    DesktopMetric(label = "TP", value = tpValue, modifier = Modifier.weight(1.2f))
                }
                // A blank note also skips its spacer, leaving no empty gap.
                if (s.text.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(text = s.text, style = MaterialTheme.typography.bodySmall, color = RadioBrand.Neutral, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
