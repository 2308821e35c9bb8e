/*
 * Renders the unloading part of the publish form: a heading, address and contact fields, and a row
 * with a locate button and a coordinate readout. Each field writes straight into the caller's
 * MutableState, so the caller owns the values and sees each edit at once. The button sets locating
 * to "to" and launches locatePublishTo in the given scope with the coordinate states, and its
 * label and the readout recompose as those states change.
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

@Composable
internal fun ColumnScope.PublishToSection(
    toProvince: MutableState<String>,
    toCity: MutableState<String>,
    toDistrict: MutableState<String>,
    toAddress: MutableState<String>,
    toContact: MutableState<String>,
    toPhone: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    locating: MutableState<String>,
    toLat: MutableState<Double>,
    toLng: MutableState<Double>,
) {
    Text("卸车信息", style = NcTextStyle.h2)
    Spacer(Modifier.height(6.dp))
    NcField("省份", toProvince.value, { toProvince.value = it })
    NcField("城市", toCity.value, { toCity.value = it })
    // Placeholders are the only hint that district, contact and phone are optional; nothing here
    // checks that any field is filled.
    NcField("区县", toDistrict.value, { toDistrict.value = it }, placeholder = "选填")
    NcField("详细地址", toAddress.value, { toAddress.value = it })
    NcField("联系人", toContact.value, { toContact.value = it }, placeholder = "默认同发货人")
    // Keep digits only, at most 11 of them
    NcField("联系电话", toPhone.value, { toPhone.value = it.filter(Char::isDigit).take(11) }, placeholder = "默认同发货人", keyboardType = KeyboardType.Phone)
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // "to" marks the unloading location as the one being located
        NcSecondaryButton(if (locating.value == "to") "定位中…" else "取当前位置", {
            // Setting locating before launching lets the label show the in-progress text whether
            // or not the coroutine has started.
            locating.value = "to"; scope.launch { locatePublishTo(context, toLat, toLng, locating) }
        }, Modifier.width(120.dp), radius = NcRadius.md, height = 38.dp)
        Spacer(Modifier.width(10.dp))
        // Only the latitude decides the case: exactly 0.0 shows the grey hint, so toLat 0.0 with
        // toLng 120.0 still counts as unrecorded, while any other latitude shows the GeoPoint text
        // in the accent colour.
        Text(
            if (toLat.value == 0.0) "未记录坐标（不影响发布，司机无法导航）" else "坐标 " + GeoPoint(toLat.value, toLng.value).text(),
            color = if (toLat.value == 0.0) NcColors.textTertiary else NcColors.accentInk, fontSize = NcText.xs,
        )
    }
}
