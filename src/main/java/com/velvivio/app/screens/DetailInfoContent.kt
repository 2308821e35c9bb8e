/*
 * Renders an order's cargo details as labelled rows inside a caller's column. Every value is read
 * from the detail JSON held in shared state, so replacing that object recomposes the section.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcTextStyle

class DetailInfoContent(
    private val detail: MutableState<JsonObject>
) {
    @Composable
    operator fun ColumnScope.invoke() {
                        Text("货物信息", style = NcTextStyle.h2)
                        Spacer(Modifier.height(8.dp))
                        NcInfoRow("品种", JsonX.s(detail.value, "cattleType"))
                        NcInfoRow("数量", "${JsonX.i(detail.value, "cattleCount")} 头")
                        // Weight gets its unit only when it is above zero; a missing or zero
                        // value, for example 0, shows a dash instead.
                        NcInfoRow("预估重量", if (JsonX.d(detail.value, "cattleWeight") > 0) "${JsonX.d(detail.value, "cattleWeight")} 吨" else "—")
                        NcInfoRow("装车时间", JsonX.s(detail.value, "pickupTime"))
                        NcInfoRow("送达时间", JsonX.s(detail.value, "deliveryTime"))
                        // A blank remark drops the row entirely rather than showing an empty
                        // value.
                        if (JsonX.s(detail.value, "remark").isNotBlank()) NcInfoRow("备注", JsonX.s(detail.value, "remark"))
    }
}
