package com.zenvovan.fm.host

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card for one radio signal, with its action, symbol, price and optional text;
// clicking the card calls the dismiss handler.
@Composable
fun DesktopSignalFlashCard(s: RadioSignal, modifier: Modifier = Modifier, onDismiss: () -> Unit = {}) {
    // Matching is on the uppercased action, so "buy" and "Buy" also get the buy accent; empty or
    // any other action falls back to neutral.
    val accent = when (s.action.uppercase()) {
        "BUY" -> RadioBrand.buy
        "SELL" -> RadioBrand.sell
        else -> RadioBrand.neutral
    }
    val shape = RoundedCornerShape(18.dp)
    // The surface is transparent so the column's gradient shows through inside the accent border.
    // The whole card is the click target for dismissal.
    Surface(modifier = modifier, shape = shape, onClick = onDismiss, color = Color.Transparent,
        border = BorderStroke(2.dp, accent)) {
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(accent, Color(0xFF0B1B3A))))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(L("NEW SIGNAL"), style = MaterialTheme.typography.labelMedium,
                color = RadioBrand.gold, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(s.action.uppercase(),
                fontSize = 28.sp, color = Color.White, fontWeight = FontWeight.Black)
            Text(RadioSignalsApi.formatPair(s.symbol), style = MaterialTheme.typography.titleMedium, color = Color.White)
            Text("@ ${RadioSignalsApi.formatPrice(s.price)}", style = MaterialTheme.typography.titleLarge,
                color = Color.White, fontWeight = FontWeight.Bold)
            // Blank text drops both the spacer and the line, so no empty gap is left.
            if (s.text.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                // Long text is cut after two lines.
                Text(s.text, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.85f),
                    maxLines = 2)
            }
        }
    }
}
