/*
 * Lays out one freight demand as rows inside a caller's column: a header with an order label and a
 * status tag, then the route, then head count, vehicle type and price. Content is an extension on
 * ColumnScope, so it can only be called from inside a Column.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvivio.app.data.DemandItem
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcStatusTag
import com.velvivio.core.ui.NcText
import androidx.compose.foundation.layout.Row

internal class DemandCardContent(private val demand: DemandItem) {
    @Composable
    fun ColumnScope.Content() {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank orderNo, whether empty or all whitespace, falls back to a label built
                // from the demand id. weight(1f) gives this text the row's spare width, which
                // pushes the status tag to the right edge.
                Text(
                    if (demand.orderNo.isBlank()) "货源 #${demand.id}" else demand.orderNo,
                    color = NcColors.textTertiary,
                    fontSize = NcText.sm,
                    modifier = Modifier.weight(1f)
                )
                NcStatusTag(demand.status)
            }
            Spacer(Modifier.height(8.dp))

            Text(
                "${demand.fromText}  →  ${demand.toText}",
                color = NcColors.ink,
                fontSize = NcText.base,
                fontWeight = FontWeight.Medium
            )

            Spacer(Modifier.height(6.dp))

            // Top alignment keeps the price level with the first line if the count and vehicle
            // text wraps.
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "${demand.cattleCount} 头 · ${demand.vehicleType}",
                    color = NcColors.textSecondary,
                    fontSize = NcText.sm,
                    modifier = Modifier.weight(1f)
                )
                // Fmt.money formats the price. The price sits at the row's end because the text
                // before it takes the spare width.
                Text(
                    Fmt.money(demand.estimatedPrice),
                    color = NcColors.ink,
                    fontSize = NcText.lg,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
}
