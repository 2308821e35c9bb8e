/*
 * Lays out the cargo card: three text fields for breed, head count and estimated weight, then a
 * row of four vehicle-type chips that act as a single choice. Each edit is written into the
 * caller's state at once. The fields and chips re-read those states on the next recomposition, so
 * what is shown follows the stored value. Only the count is cleaned on input; breed, weight and
 * the chosen vehicle are stored as given.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle

/**
 * Renders the cargo section as a composable with a ColumnScope receiver, called inside the form's
 * column. The caller owns the four states, and every edit
 * writes straight back to them.
 */
@Composable
internal fun ColumnScope.PublishCargoSection(
    cattleType: MutableState<String>,
    cattleCount: MutableState<String>,
    cattleWeight: MutableState<String>,
    vehicleType: MutableState<String>,
) {
    // run only executes its block in place; it adds no layout or scope of its own.
    run {
            Text("货物信息", style = NcTextStyle.h2)
            Spacer(Modifier.height(6.dp))
            NcField(
                "品种",
                cattleType.value,
                { cattleType.value = it },
                placeholder = "如：西门塔尔"
            )
            // Non-digits are dropped on every change, so typing or pasting "12a3" stores "123";
            // the numeric keyboard alone would not stop pasted text.
            NcField(
                "数量",
                cattleCount.value,
                { cattleCount.value = it.filter { c -> c.isDigit() } },
                suffix = "头",
                keyboardType = KeyboardType.Number
            )
            // Stored as typed: the decimal keyboard is only a hint, so text such as "1.2.3" is
            // kept unchanged.
            NcField(
                "预估重量",
                cattleWeight.value,
                { cattleWeight.value = it },
                placeholder = "选填",
                suffix = "吨",
                keyboardType = KeyboardType.Decimal
            )

            // 车型
            Spacer(Modifier.height(10.dp))
            Text(
                "车型要求",
                color = NcColors.textSecondary,
                fontSize = NcText.sm
            )
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is highlighted only when vehicleType equals its label exactly. Any other
                // stored value highlights none. Tapping the selected chip keeps it selected.
                for (t in listOf("栏板车", "箱式货车", "低平板车", "高栏车")) {
                    // The background here and the text color below both compare vehicleType with
                    // the same label t, so the chip's fill and its text switch together.
                    Box(
                        modifier = Modifier
                            .background(
                                if (vehicleType.value == t) NcColors.primary
                                else NcColors.bgSunken,
                                RoundedCornerShape(NcRadius.md)
                            )
                            .clickable { vehicleType.value = t }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text(
                            t,
                            color = if (vehicleType.value == t) NcColors.onPrimary
                                    else NcColors.textSecondary,
                            fontSize = NcText.xs
                        )
                    }
                }
            }
        }
}
