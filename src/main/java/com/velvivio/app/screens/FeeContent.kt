/*
 * Renders the fee-breakdown card inside a column, reading every figure from the fee JSON object
 * held in the state. The mileage, weight, toll and platform rows appear only when their own fee is
 * above zero. The total and driver-income rows are always shown, below a divider. The isDriver
 * flag changes only the label of the final row.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcTextStyle

/** 费用明细卡片内容（里程费/重量费/过路费/合计/平台费/实收）。 */
@Composable
fun ColumnScope.FeeContent(
    isDriver: Boolean,
    fee: MutableState<JsonObject>,
) {
    Text("费用明细", style = NcTextStyle.h2)
    Spacer(Modifier.height(8.dp))
    // Distance and per-km rate are read up front but used only in the mileage row, where the
    // one-decimal format shows 12.34 as 12.3.
    val d = JsonX.d(fee.value, "distance")
    val rate = JsonX.d(fee.value, "perKmRate")
    if (JsonX.d(fee.value, "mileageFee") > 0) {
        NcInfoRow(
            "里程费",
            "${"%.1f".format(d)} 公里 × ${Fmt.moneyPlain(rate)} 元/公里 = ${Fmt.money(JsonX.d(fee.value, "mileageFee"))}",
        )
    }
    if (JsonX.d(fee.value, "weightFee") > 0) {
        // The weight is printed with no decimals, so 480.6 kg shows as 481.
        val w = JsonX.d(fee.value, "cattleWeight")
        val wRate = JsonX.d(fee.value, "perKgRate")
        NcInfoRow(
            "重量费",
            "${"%.0f".format(w)} 公斤 × ${Fmt.moneyPlain(wRate)} 元/公斤 = ${Fmt.money(JsonX.d(fee.value, "weightFee"))}",
        )
    }
    if (JsonX.d(fee.value, "tollFee") > 0) {
        NcInfoRow("过路费", Fmt.money(JsonX.d(fee.value, "tollFee")))
    }
    Spacer(Modifier.height(6.dp))
    // A full-width box, 1dp high, in the light border colour is the divider between the itemized
    // fees and the totals.
    Box(Modifier.fillMaxWidth().height(1.dp).background(NcColors.borderLight))
    Spacer(Modifier.height(6.dp))
    NcInfoRow("合计", Fmt.money(JsonX.d(fee.value, "totalFee")), NcColors.ink, true)
    if (JsonX.d(fee.value, "platformFee") > 0) {
        NcInfoRow("平台服务费", Fmt.money(JsonX.d(fee.value, "platformFee")))
    }
    NcInfoRow(
        if (isDriver) "我的收入" else "司机实收",
        Fmt.money(JsonX.d(fee.value, "driverIncome")),
        NcColors.accentInk,
        true,
    )
}
