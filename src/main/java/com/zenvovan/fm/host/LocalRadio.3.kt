package com.zenvovan.fm.host

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun DesktopMetric(
    label: String,
    value: String,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(RadioBrand.cardMuted, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = RadioBrand.neutral,
        )
        // Only the value is held to one line with an ellipsis; a long label can still wrap.
        Text(
            text = value,
            style = MaterialTheme.typography.labelLarge,
            color = RadioBrand.night,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
