/*
 * Builds one list entry from a single composable whose outer column takes the tap and whose inner
 * row lays the title against the chevron.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText

// A tappable row that shows a main label with a trailing chevron and a
// secondary line beneath it.

@Composable
internal fun EntryRow(title: String, subtitle: String, onClick: () -> Unit) {
    // The clickable modifier comes before padding, so the padded area is part of the tap target
    // and ripple.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = NcSpace.xxl, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the title fill the leftover width, which pushes the chevron to the
            // row's right edge.
            Text(title, Modifier.weight(1f), color = NcColors.ink, fontSize = NcText.base,
                fontWeight = FontWeight.Medium)
            Text("›", color = NcColors.textDisabled, fontSize = NcText.xl)
        }
        // The subtitle sits outside the row, so it can run under the chevron.
        Text(subtitle, color = NcColors.textTertiary, fontSize = NcText.xs)
    }
}
