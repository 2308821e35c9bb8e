/*
 * Renders two Compose pieces for the home screen: a clickable order card and a header that shows a
 * time-of-day greeting and the user's role. OrderRow reads one OrderItem and uses a fallback for
 * each text field that is blank. HomeHeader calls greeting, which reads the device clock again on
 * each composition, and it formats the role through Fmt.roleName.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcStatusTag
import com.velvivio.core.ui.NcText

@Composable
fun OrderRow(o: OrderItem, onClick: () -> Unit) {
    NcCard(onClick = onClick) {
        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // A blank order number falls back to a label built from the item's id.
            val no = o.orderNo.ifBlank { "订单 #${o.id}" }
            Text(no, color = NcColors.textTertiary, fontSize = NcText.sm, modifier = Modifier.weight(1f))
            NcStatusTag(o.status)
        }
        Spacer(Modifier.height(8.dp))
        // Address takes priority over city, and city over a fixed placeholder, so a blank address
        // with a city set shows the city.
        val from = o.fromAddress.ifBlank { o.fromCity.ifBlank { "起点" } }
        val to = o.toAddress.ifBlank { o.toCity.ifBlank { "终点" } }
        Text("$from  →  $to", color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text(Fmt.date(o.createdAt), color = NcColors.textTertiary, fontSize = NcText.xs, modifier = Modifier.weight(1f))
            Text(Fmt.money(o.price), color = NcColors.ink, fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
        }
    }
}

private fun greeting(): String {
    // Reads the hour (0–23) in the device's default time zone.
    val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    // Branches are checked in order, so each bound is exclusive: hours 12 and 13 get the midday
    // greeting, 14 to 17 the afternoon one, and 18 or later the evening one.
    return when {
        h < 6 -> "夜深了，注意休息"
        h < 12 -> "早上好"
        h < 14 -> "中午好"
        h < 18 -> "下午好"
        else -> "晚上好"
    }
}

/** 已登录首页顶部：问候语 + 当前身份 */
@Composable
internal fun HomeHeader(state: com.velvivio.app.UserAppState) {
    androidx.compose.foundation.layout.Column(Modifier.padding(top = 16.dp)) {
        Text(greeting(), color = NcColors.textTertiary, fontSize = NcText.sm)
        Spacer(Modifier.height(4.dp))
        Text("牛车车 · ${Fmt.roleName(state.role)}", color = NcColors.ink, fontSize = NcText.xxl, fontWeight = FontWeight.SemiBold)
    }
}
