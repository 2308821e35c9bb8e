/*
 * Shows a share action in a row only to the demand's owner. Tapping it builds a plain-text summary
 * of the current demand and opens the system share chooser. Nothing happens if the demand has not
 * loaded yet, and a toast appears when the chooser cannot be started.
 */
package com.velvivio.app.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.toast

/** 货主本人可分享货源 */
@Composable
fun androidx.compose.foundation.layout.RowScope.DemandShareAction(
    isOwner: Boolean, context: Context, demand: androidx.compose.runtime.MutableState<com.velvivio.app.data.DemandItem?>,
) {
    if (isOwner)
        Text("分享", fontSize = NcText.sm, color = NcColors.accentInk, modifier = Modifier.clickable { shareDemand(demand, context) }.padding(horizontal = 12.dp, vertical = 8.dp))
}

private fun shareDemand(demand: androidx.compose.runtime.MutableState<com.velvivio.app.data.DemandItem?>, context: Context) {
    val d = demand.value ?: return
    val body = buildString {
        // Each end of the route shows the city and falls back to the province when the city is
        // blank.
        append("【牛车车货源】${d.fromCity.ifBlank { d.fromProvince }} → ${d.toCity.ifBlank { d.toProvince }}").append('\n')
        append("${d.cattleCount} 头 ${d.cattleType} · ${d.vehicleType} · 期望运费 ${Fmt.money(d.estimatedPrice)}").append('\n')
        // The pickup-time line is added only when a time is set, so the text has three or four
        // lines.
        if (d.pickupTime.isNotBlank()) append("装车时间：${d.pickupTime}").append('\n')
        append("司机可在牛车车 App「货源大厅」接单 · https://cattle-haul.example/download")
    }
    runCatching {
        context.startActivity(android.content.Intent.createChooser(
            android.content.Intent(android.content.Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, body) }, "分享货源"
        ))
    }.onFailure { context.toast("没有可用的分享应用") }
}
