/*
 * Renders one market list entry as a card: the region and price on the first row, then an
 * arrow-marked change line below it when the change is nonzero. The class holds the whole item
 * list, and each invoke call, given a LazyItemScope and an index, draws only the element at that
 * index. Missing or nonpositive values fall back to a dash instead of an empty slot.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText
import kotlin.math.abs

class MarketItemContent(
    private val items: List<*>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every element must be a JsonObject, because any other element makes this cast throw
        // ClassCastException; an index outside the list also throws.
        val item = items.get(index) as JsonObject
        NcCard {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank string from the lookup is shown as a dash.
                val region =
                    JsonX.s(item, "region", "name", "province")
                        .let { if (it.isBlank()) "—" else it }
                // weight(1f) gives the region all the width the price does not use, so the price
                // sits at the right end of the row.
                Text(
                    region,
                    Modifier.weight(1f),
                    color = NcColors.ink,
                    fontSize = NcText.base,
                    fontWeight = FontWeight.Medium
                )
                // Zero or negative prices show as a dash; a price of 12.5 shows as ¥ followed by
                // Fmt.moneyPlain(12.5).
                val price = JsonX.d(item, "price", "avgPrice")
                    .let { if (it > 0.0) "¥${Fmt.moneyPlain(it)}" else "—" }
                Text(
                    price,
                    color = NcColors.accentInk,
                    fontSize = NcText.lg,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // changeRate is a percentage; change alone is an absolute amount and gets no percent sign.
            val rate = item["changeRate"]?.isJsonPrimitive == true
            // A primitive changeRate is used even when change is also present; a missing
            // changeRate, or one that is JSON null or an object, falls back to change.
            val change = JsonX.d(item, if (rate) "changeRate" else "change")
            // A change of exactly zero skips both the spacer and the line, so the card shows only
            // the first row.
            if (change != 0.0) {
                Spacer(Modifier.height(4.dp))
                run {
                    // The arrow carries the sign, so only the magnitude is printed: a rate of -1.234
                    // becomes "▼ 1.23%". String.format uses the default locale, so the decimal
                    // separator can vary.
                    val text =
                        (if (change > 0.0) "▲ " else "▼ ") + "${
                            String.format(
                                "%.2f",
                                abs(change)
                            )
                        }${if (rate) "%" else ""}"
                    // Rises use NcColors.error; falls use the green NcColors.accentInk.
                    val color = if (change > 0.0) NcColors.error else NcColors.accentInk
                    Text(
                        text,
                        color = color,
                        fontSize = NcText.xs
                    )
                }
            }
        }
    }
}
