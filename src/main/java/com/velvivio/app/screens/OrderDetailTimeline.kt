/*
 * Draws the order-progress section inside a caller's `Column`: a heading, then one row for each
 * entry in `timeline`. Each row has a small round dot next to a status label and a formatted time.
 * The entry at index 0 is styled differently from the rest, with an accent dot, ink-coloured text
 * and medium weight, while later entries are muted. Because `timeline.value` is read during
 * composition, replacing the list recomposes the section.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.StatusText

internal class OrderDetailTimeline(
    private val timeline: MutableState<List<JsonObject>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("订单进度", style = NcTextStyle.h2)
        Spacer(Modifier.height(10.dp))
        // With an empty list, only the heading and spacer are drawn. Entries appear in list order,
        // and whatever comes first gets the highlight.
        timeline.value.forEachIndexed { i, item ->
            Row(
                Modifier.padding(vertical = 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A 7×7 dp box with pill-shaped corners draws as a circle. The 5 dp top padding
                // moves it down beside the label, because the row aligns its children to the top.
                Box(
                    Modifier
                        .padding(top = 5.dp)
                        .height(7.dp)
                        .width(7.dp)
                        .background(
                            if (i == 0) NcColors.accentInk else NcColors.textDisabled,
                            RoundedCornerShape(NcRadius.pill),
                        ),
                )
                Spacer(Modifier.width(10.dp))
                // `weight(1f)` gives the text column all row width left after the dot and the 10
                // dp spacer, so long labels wrap instead of pushing past the row.
                Column(Modifier.weight(1f)) {
                    // `JsonX.s` is given the keys `statusName`, `status` and `title`, and its
                    // result is passed through `StatusText.label` for display.
                    Text(
                        StatusText.label(JsonX.s(item, "statusName", "status", "title")),
                        color = if (i == 0) NcColors.ink else NcColors.textSecondary,
                        fontSize = NcText.base,
                        fontWeight = if (i == 0) FontWeight.Medium else FontWeight.Normal,
                    )
                    // The timestamp comes from `JsonX.l` with the keys `createdAt` and `time`,
                    // formatted by `Fmt.date`, in smaller tertiary-coloured text.
                    Text(
                        Fmt.date(JsonX.l(item, "createdAt", "time")),
                        color = NcColors.textTertiary,
                        fontSize = NcText.xs,
                    )
                }
            }
        }
    }
}
