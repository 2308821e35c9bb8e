/*
 * Renders one DemandItem as a clickable card in four stacked parts: the route with a status tag,
 * an optional line giving the pickup spot's distance from the user, a row of cargo details, and
 * the price with a time. Blank text fields fall back to fixed placeholder labels, so each slot
 * always shows something.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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

// Demand card composable: a card showing the route, the cargo and distance,
// and the price and pickup time.
@Composable
fun DemandCard(d: DemandItem, distanceKm: Double? = null, onClick: () -> Unit) {
    // The whole card is the tap target and forwards clicks to the caller's onClick.
    com.velvivio.core.ui.NcCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d.fromText.ifBlank { "起点" }, color = NcColors.ink, fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
            Text("  →  ", color = NcColors.textTertiary, fontSize = NcText.md)
            Text(d.toText.ifBlank { "终点" }, color = NcColors.ink, fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
            // The weighted Spacer takes up the leftover width, which pushes the status tag to the
            // right edge.
            Spacer(Modifier.weight(1f)); NcStatusTag(d.status)
        }
        Spacer(Modifier.height(8.dp))
        // 装车地到我多远
        if (distanceKm != null && distanceKm > 0) {
            Spacer(Modifier.height(6.dp))
            // Under 1 km the distance is shown in whole metres, otherwise in kilometres to one
            // decimal. For example, 0.35 becomes "350 米" and 12.34 becomes "12.3 公里". A null or
            // non-positive value hides this line.
            val t = if (distanceKm < 1) "%.0f 米".format(distanceKm * 1000) else "%.1f 公里".format(distanceKm)
            Text("装车地距你 $t", color = NcColors.accentInk, fontSize = NcText.xs)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Text("${d.cattleCount} 头", color = NcColors.textSecondary, fontSize = NcText.sm)
            Text(d.cattleType.ifBlank { "品种不限" }, color = NcColors.textSecondary, fontSize = NcText.sm)
            Text(d.vehicleType.ifBlank { "车型不限" }, color = NcColors.textSecondary, fontSize = NcText.sm)
            // This is the demand's own distance field, separate from the distanceKm parameter
            // shown above.
            Text(Fmt.km(d.distance), color = NcColors.textSecondary, fontSize = NcText.sm)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text("¥", color = NcColors.accentInk, fontSize = NcText.sm)
            Text(Fmt.moneyPlain(d.estimatedPrice), color = NcColors.accentInk, fontSize = NcText.xxl, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // When pickupTime is blank, the card shows the creation date formatted by
            // Fmt.shortDate instead.
            Text(
                d.pickupTime.ifBlank { Fmt.shortDate(d.createdAt) },
                color = NcColors.textTertiary, fontSize = NcText.xs
            )
        }
    }
}
