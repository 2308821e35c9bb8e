/*
 * Renders the goods section of a demand inside a column as a heading followed by label/value rows,
 * some of them optional.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvivio.app.data.DemandItem
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcTextStyle

@Composable
internal fun ColumnScope.DemandGoodsInfo(item: DemandItem) {
    Text("货物信息", style = NcTextStyle.h2)
    Spacer(Modifier.height(8.dp))
    NcInfoRow("品种", item.cattleType)
    // The count always gets the head unit appended, with no check for zero.
    NcInfoRow("数量", "${item.cattleCount} 头")
    // Weights of zero or below show a dash, so 0 gives "—" and 12 gives "12 吨".
    NcInfoRow("预估重量", if (item.cattleWeight > 0) "${item.cattleWeight} 吨" else "—")
    NcInfoRow("车型要求", item.vehicleType)
    NcInfoRow("车长要求", item.vehicleLength)
    NcInfoRow("装车时间", item.pickupTime)
    // The last three rows are emitted only when their text is non-blank, so sparse demands produce
    // a shorter section.
    if (item.healthRemark.isNotBlank()) NcInfoRow("健康说明", item.healthRemark)
    if (item.specialNeeds.isNotBlank()) NcInfoRow("特殊要求", item.specialNeeds)
    if (item.remark.isNotBlank()) NcInfoRow("备注", item.remark)
}
