/*
 * Renders the body of an order detail card: the order number with a status tag, the loading and
 * unloading places, the freight and distance, the navigation buttons, and the action buttons.
 * Order fields are read from the shared detail JsonObject through JsonX during composition, so
 * assigning a new object to detail.value recomposes the card with fresh values. A tap either
 * pushes a Screen onto UserAppState or passes coordinates to openNavigation, and a toast is shown
 * when openNavigation returns false. A coordinate of 0.0 is treated as missing in every check.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcStatusTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.toast

/**
 * canTrack decides whether the tracking button exists at all. isDriver only changes that button's
 * label. id is the fallback title and the argument for the Track and Waybill screens.
 */
@Composable
internal fun ColumnScope.OrderDetailCardContent(
    status: String,
    detail: MutableState<JsonObject>,
    id: Long,
    context: Context,
    canTrack: Boolean,
    isDriver: Boolean,
    state: UserAppState,
) {
    // 订单号 + 状态
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank orderNo falls back to the numeric id, so id 42 shows 订单 #42. The weighted text
        // pushes the status tag to the right edge.
        val orderNo = JsonX.s(detail.value, "orderNo")
        Text(
            if (orderNo.isBlank()) "订单 #$id" else orderNo,
            color = NcColors.textTertiary,
            fontSize = NcText.sm,
            modifier = Modifier.weight(1f),
        )
        NcStatusTag(status)
    }
    Spacer(Modifier.height(12.dp))
    // 起点 → 终点
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text("装车地", color = NcColors.textTertiary, fontSize = NcText.xs)
            Spacer(Modifier.height(4.dp))
            // Non-blank province, city and district are joined with no separator, so city "A" and
            // district "B" give "AB". When all three are blank, the full fromAddress becomes the
            // heading.
            val from = listOf(
                JsonX.s(detail.value, "fromProvince"),
                JsonX.s(detail.value, "fromCity"),
                JsonX.s(detail.value, "fromDistrict"),
            ).filter { it.isNotBlank() }.joinToString("").ifBlank { JsonX.s(detail.value, "fromAddress") }
            Text(from, color = NcColors.ink, fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
            // The address is clickable when fromLat or fromLng is nonzero. A tap opens a PointMap
            // labelled 装车地 with the raw coordinates and address.
            Text(JsonX.s(detail.value, "fromAddress"), Modifier.clickable(JsonX.d(detail.value, "fromLat") != 0.0 || JsonX.d(detail.value, "fromLng") != 0.0) { state.push(Screen.PointMap("装车地", JsonX.d(detail.value, "fromLat"), JsonX.d(detail.value, "fromLng"), JsonX.s(detail.value, "fromAddress"))) }, color = NcColors.textSecondary, fontSize = NcText.sm)
        }
        Column(Modifier.weight(1f)) {
            Text("卸车地", color = NcColors.textTertiary, fontSize = NcText.xs)
            Spacer(Modifier.height(4.dp))
            // Built the same way as the loading place, but from the to* fields.
            val to = listOf(
                JsonX.s(detail.value, "toProvince"),
                JsonX.s(detail.value, "toCity"),
                JsonX.s(detail.value, "toDistrict"),
            ).filter { it.isNotBlank() }.joinToString("").ifBlank { JsonX.s(detail.value, "toAddress") }
            Text(to, color = NcColors.ink, fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
            // Follows the same clickable rule as the loading address, using toLat and toLng.
            Text(JsonX.s(detail.value, "toAddress"), Modifier.clickable(JsonX.d(detail.value, "toLat") != 0.0 || JsonX.d(detail.value, "toLng") != 0.0) { state.push(Screen.PointMap("卸车地", JsonX.d(detail.value, "toLat"), JsonX.d(detail.value, "toLng"), JsonX.s(detail.value, "toAddress"))) }, color = NcColors.textSecondary, fontSize = NcText.sm)
        }
    }
    Spacer(Modifier.height(14.dp))
    // 运费 + 距离
    Row(verticalAlignment = Alignment.Bottom) {
        Text("运费", color = NcColors.textTertiary, fontSize = NcText.sm)
        Spacer(Modifier.width(6.dp))
        // The ¥ glyph is drawn separately from the amount. The amount is JsonX.d over the price
        // and totalPrice keys, formatted by Fmt.moneyPlain.
        Text("¥", color = NcColors.accentInk, fontSize = NcText.base)
        Text(
            Fmt.moneyPlain(JsonX.d(detail.value, "price", "totalPrice")),
            color = NcColors.accentInk, fontSize = NcText.huge, fontWeight = FontWeight.Bold,
        )
        // The weighted spacer pushes the distance text to the right end of the row.
        Spacer(Modifier.weight(1f))
        Text(Fmt.km(JsonX.d(detail.value, "distance")),
            color = NcColors.textSecondary, fontSize = NcText.sm)
    }

    // 导航按钮：有坐标时显示
    val launchFromLat = JsonX.d(detail.value, "fromLat")
    val launchFromLng = JsonX.d(detail.value, "fromLng")
    val launchToLat = JsonX.d(detail.value, "toLat")
    val launchToLng = JsonX.d(detail.value, "toLng")
    // The row appears when either latitude is nonzero, but each button also needs its own
    // longitude to be nonzero. For example, fromLat 30.5 with fromLng 0.0 and toLat 0.0 produces a
    // spacer and an empty row.
    if (launchFromLat != 0.0 || launchToLat != 0.0) {
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (launchFromLat != 0.0 && launchFromLng != 0.0) {
                NcSecondaryButton("导航到装车地", {
                    // openNavigation reports success as a Boolean, and only false shows the toast.
                    val ok = com.velvivio.core.ui.openNavigation(context, launchFromLat, launchFromLng, "装车地")
                    if (!ok) toast(context, "货源未提供坐标，无法导航")
                }, Modifier.weight(1f), heightDp = 40.dp)
            }
            if (launchToLat != 0.0 && launchToLng != 0.0) {
                NcSecondaryButton("导航到卸车地", {
                    val ok = com.velvivio.core.ui.openNavigation(context, launchToLat, launchToLng, "卸车地")
                    if (!ok) toast(context, "货源未提供坐标，无法导航")
                }, Modifier.weight(1f), heightDp = 40.dp)
            }
        }
    }

    // 操作按钮
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // When canTrack is false, the waybill button's weight lets it fill the row on its own.
        if (canTrack) NcSecondaryButton(if (isDriver) "位置上报" else "运输位置", {
            state.push(Screen.Track(id))
        }, Modifier.weight(1f), heightDp = 40.dp)
        NcSecondaryButton("电子运单", {
            state.push(Screen.Waybill(id))
        }, Modifier.weight(1f), heightDp = 40.dp)
    }
}
