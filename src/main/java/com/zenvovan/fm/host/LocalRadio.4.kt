package com.zenvovan.fm.host

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card showing a listener message with a close button.
@Composable
fun DesktopMessageCard(m: ListenerMessage, modifier: Modifier = Modifier, onClose: () -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = RadioBrand.paper.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, RadioBrand.gold),
    ) {
        // Top and end padding are only 4dp because the close button adds its own 4dp padding on
        // that corner.
        Column(Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank or whitespace-only sender name shows as "Station". Weight 1f lets the
                // name take the leftover width, which keeps the close button at the row's end.
                Text(
                    if (m.fromName.isBlank()) "Station" else m.fromName,
                    modifier = Modifier.weight(1f),
                    color = RadioBrand.gold, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                TextButton(onClick = onClose, contentPadding = PaddingValues(4.dp)) {
                    Icon(Icons.Default.Close, null, tint = RadioBrand.gold, modifier = Modifier.size(18.dp))
                }
            }
            // A null title leaves no title line, so the body text sits right under the header.
            m.title?.let { Text(it, color = Color.White, style = MaterialTheme.typography.titleSmall) }
            Text(m.text, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
