/*
 * Renders the contact section of an order detail card, switching on isDriver: a driver sees the
 * shipper and receiver contacts with two dial buttons, while anyone else sees the assigned
 * driver's name, certification tag, rating, plate and phone. Order fields are read from
 * detailState.value, and the dial buttons read them again when tapped, so they use the current
 * detail. Driver fields come from driverObj, with the order's driverName used only as a fallback
 * for the name.
 */
package com.velvivio.app.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.TagTone
import com.velvivio.core.ui.openDial
import com.velvivio.core.ui.toast

/**
 * Declared on ColumnScope so it can only be placed inside a Column, which stacks its children
 * vertically.
 */
@Composable
internal fun ColumnScope.OrderContactCardContent(
    isDriver: Boolean,
    driverObj: JsonObject,
    context: Context,
    detailState: MutableState<JsonObject>,
) {
    Text(if (isDriver) "发货方信息" else "承运司机", style = NcTextStyle.h2); Spacer(Modifier.height(8.dp))
    if (isDriver) {
        NcInfoRow("联系人", JsonX.s(detailState.value, "fromContact"))
        NcInfoRow("联系电话", JsonX.s(detailState.value, "fromPhone"))
        NcInfoRow("收货联系人", JsonX.s(detailState.value, "toContact"))
        NcInfoRow("收货电话", JsonX.s(detailState.value, "toPhone"))
        Spacer(Modifier.height(8.dp)); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A blank phone shows a toast instead of dialing; both buttons have weight 1f, so they
            // split the row equally.
            NcSecondaryButton("拨打发货方", { val phone = JsonX.s(detailState.value, "fromPhone"); if (phone.isBlank()) toast(context, "缺少发货方电话") else openDial(context, phone) }, Modifier.weight(1f), minHeight = 40.dp)
            NcSecondaryButton("拨打收货人", { val phone = JsonX.s(detailState.value, "toPhone"); if (phone.isBlank()) toast(context, "缺少收货人电话") else openDial(context, phone) }, Modifier.weight(1f), minHeight = 40.dp)
        }
    } else {
        // A driverObj with no properties means no driver has taken the order yet, so a waiting
        // hint replaces the details.
        if (driverObj.size() == 0) {
            Text("等待司机接单", color = NcColors.textTertiary, fontSize = NcText.sm)
        } else {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(JsonX.s(driverObj, "name").ifBlank { JsonX.s(detailState.value, "driverName") }, color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(8.dp))
                if (JsonX.b(driverObj, "certified")) NcTag("认证司机", TagTone.Outline)
                // This flexible spacer pushes the rating text to the row's right edge.
                Spacer(Modifier.weight(1f))
                // The score is shown only when ratingCount is above 0, with one decimal, e.g. 4.66
                // shows as 4.7; otherwise a no-rating label appears.
                Text(if (JsonX.i(driverObj, "ratingCount") > 0) "%.1f".format(JsonX.d(driverObj, "rating")) else "暂无评分", color = NcColors.textSecondary, fontSize = NcText.sm)
            }
            Spacer(Modifier.height(6.dp))
            NcInfoRow("车牌号", JsonX.s(driverObj, "vehicleNo")); NcInfoRow("联系电话", JsonX.s(driverObj, "phone"))
            // The button is shown only when the phone is non-blank, so the click needs no empty
            // check.
            if (JsonX.s(driverObj, "phone").isNotBlank()) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call;
                // runCatching swallows any exception from startActivity, so the tap then does
                // nothing.
                Spacer(Modifier.height(8.dp)); NcSecondaryButton("拨打电话", { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${JsonX.s(driverObj, "phone")}"))) } }, modifier = Modifier.fillMaxWidth(), minHeight = 40.dp)
            }
        }
    }
}
