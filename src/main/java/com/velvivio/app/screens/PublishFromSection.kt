/*
 * Builds the loading-address card as a ColumnScope lambda rather than a composable that emits UI
 * directly; the caller invokes it inside a card. Text fields write straight into the caller's
 * states, and the phone is limited to 11 digits. The location button marks the shared locating
 * state with "from" before launching locatePublishFrom in the given scope, so its label changes at
 * once. The coordinate line below reads fromLat and fromLng on each recomposition and shows either
 * the recorded point or a hint.
 */
package com.velvivio.app.screens

import android.content.Context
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the loading-address section as a ColumnScope lambda; all field values live in the
 * caller's MutableState objects, so edits persist outside this block.
 */
internal fun PublishFromSection(
    fromProvince: MutableState<String>,
    fromCity: MutableState<String>,
    fromDistrict: MutableState<String>,
    fromAddress: MutableState<String>,
    fromContact: MutableState<String>,
    fromPhone: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    locating: MutableState<String>,
    fromLat: MutableState<Double>,
    fromLng: MutableState<Double>,
): @Composable ColumnScope.() -> Unit = {
    Text("装车信息", style = NcTextStyle.h2)
    Spacer(Modifier.height(6.dp))
    NcField("省份", fromProvince.value, { fromProvince.value = it })
    NcField("城市", fromCity.value, { fromCity.value = it })
    NcField("区县", fromDistrict.value, { fromDistrict.value = it }, placeholder = "选填")
    NcField("详细地址", fromAddress.value, { fromAddress.value = it })
    NcField("联系人", fromContact.value, { fromContact.value = it })
    NcField("联系电话", fromPhone.value, {
        // Keeps digits only, then the first 11, so a pasted "+86 138 0013 8000" becomes
        // "86138001380".
        fromPhone.value = it.filter(Char::isDigit).take(11)
    }, keyboardType = KeyboardType.Phone)
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label reads "from" from the shared locating state, so it shows progress only for
        // this section's lookup.
        NcSecondaryButton(
            text = if (locating.value == "from") "定位中…" else "取当前位置",
            onClick = {
                locating.value = "from"
                scope.launch { locatePublishFrom(context, fromLat, fromLng, locating) }
            },
            modifier = Modifier.width(120.dp),
            radius = NcRadius.md,
            height = 38.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Only fromLat is tested: 0.0 there means nothing has been recorded, and the hint says
        // publishing is still allowed but the driver cannot navigate. Once a latitude is stored,
        // the text shows the point formatted by GeoPoint.text(), in the same accent color the
        // unloading card uses.
        Text(
            text = if (fromLat.value == 0.0) "未记录坐标（不影响发布，司机无法导航）"
            else "坐标 ${GeoPoint(fromLat.value, fromLng.value).text()}",
            color = if (fromLat.value == 0.0) NcColors.textTertiary else NcColors.accentInk,
            fontSize = NcText.xs,
        )
    }
}
