package com.zenvovan.fm.host

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Dark card showing a signal's action and its overlay line, framed in the
 * action's accent colour. Tapping the card calls [onDismiss].
 */
@Composable
internal fun AdsBoxSignalOverlay(
    s: RadioSignal,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {},
) {
    // Matching on the uppercased action makes "buy", "Buy" and "BUY" pick the same colour. Any
    // other value, including an empty action, gets the neutral accent.
    val accent = when (s.action.uppercase()) {
        "BUY" -> RadioBrand.buy
        "SELL" -> RadioBrand.sell
        else -> RadioBrand.neutral
    }
    val line = RadioSignalsApi.overlayLine(s)
    // At 0.78 alpha the black backing stays translucent, so content behind the card shows faintly
    // through.
    Surface(
        onClick = onDismiss,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Color.Black.copy(alpha = 0.78f),
        border = BorderStroke(2.dp, accent),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The label is uppercased with the same rule as the colour lookup, so it reads the
            // same whatever case the signal carries.
            Text(s.action.uppercase(), color = accent, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(4.dp))
            Text(line, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        }
    }
}
