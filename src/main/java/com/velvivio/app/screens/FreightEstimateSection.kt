/*
 * A Compose form section where the user enters the expected freight price, pickup time and remark,
 * with a button that asks the repository for a reference price. Every value lives in MutableState
 * objects handed in by the caller, so this section and the rest of the screen read and write the
 * same state. Tapping the button runs estimateFreight. It checks the cattle count and coordinates,
 * derives a road distance and calls estimatePrice in a coroutine on the given scope. The result
 * goes into the hint and price states, and estimatingState is set while the call runs.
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
import com.velvivio.app.UserAppState
import com.velvivio.core.geo.Geo
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FreightEstimateSection(
    private val priceState: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val userState: UserAppState,
    private val estimatingState: MutableState<Boolean>,
    private val cattleCountState: MutableState<String>,
    private val fromLatState: MutableState<Double>,
    private val toLatState: MutableState<Double>,
    private val fromLngState: MutableState<Double>,
    private val toLngState: MutableState<Double>,
    private val vehicleTypeState: MutableState<String>,
    private val cattleTypeState: MutableState<String>,
    private val pickupTimeState: MutableState<String>,
    private val estimateHintState: MutableState<String>,
    private val remarkState: MutableState<String>,
) {
    /**
     * Forwards to priceState, so the typed value and a filled-in estimate share one store.
     */
    private var price: String
        get() = priceState.value
        set(value) {
            priceState.value = value
        }

    @Composable
    fun ColumnScope.Content() {
        Text("运费与时间", style = NcTextStyle.h2)
        Spacer(Modifier.height(6.dp))
        NcField("期望运费", price, { price = it }, keyboardType = KeyboardType.Decimal, suffix = "元")

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label switches to the in-progress text while estimatingState is true.
            NcSecondaryButton(
                if (estimatingState.value) "测算中…" else "参考价测算",
                ::estimateFreight,
                modifier = Modifier.width(120.dp),
                radius = NcRadius.md,
                height = 38.dp,
            )
            Spacer(Modifier.width(10.dp))
            // Shows the default explanation until a hint is set, and the colour changes to the
            // accent ink only once the hint is non-blank.
            Text(
                estimateHintState.value.ifBlank { "按里程与牛只数量给出平台参考价" },
                color = if (estimateHintState.value.isNotBlank()) NcColors.accentInk
                else NcColors.textTertiary,
                fontSize = NcText.xs,
            )
        }

        NcField("装车时间", pickupTimeState.value, { pickupTimeState.value = it },
            placeholder = "如：11-10 08:00")
        NcField("备注", remarkState.value, { remarkState.value = it }, placeholder = "选填")
    }

    private fun estimateFreight() {
        // A blank or non-numeric count becomes 0 and is rejected just below, so "abc" leads to the
        // toast.
        val count = cattleCountState.value.toIntOrNull() ?: 0
        if (count <= 0) {
            toast(context, "请先填写牛只数量")
            return
        }
        // A latitude of exactly 0.0 counts as an unset location. Only the latitudes are checked
        // here.
        if (fromLatState.value == 0.0 || toLatState.value == 0.0) {
            toast(context, "请先给装车地、卸车地取当前位置，才能按里程测算")
            return
        }
        // Straight-line distance scaled up to approximate the road distance
        val km = Geo.distanceKm(
            GeoPoint(fromLatState.value, fromLngState.value),
            GeoPoint(toLatState.value, toLngState.value),
        ) * 1.3
        // Set before launching so the button label changes at once. It is cleared after the
        // request whether it succeeds or fails.
        estimatingState.value = true
        scope.launch {
            runCatching {
                // The distance is rounded to one decimal before sending. For example, 12.345 km
                // becomes 123.45, then 123, then 12.3.
                userState.repo.estimatePrice(
                    mapOf(
                        "distance" to Math.round(km * 10) / 10.0,
                        "vehicleType" to vehicleTypeState.value,
                        "cattleType" to cattleTypeState.value,
                        "cattleCount" to count,
                        "pickupTime" to pickupTimeState.value,
                    ),
                )
            }.onSuccess { d ->
                val est = JsonX.d(d, "totalFee", "price", "estimatedPrice")
                // A non-positive estimate leaves the price field unchanged and asks for manual
                // entry.
                if (est > 0) {
                    // The hint shows the unrounded km with no decimals, so 12.345 displays as
                    // "12".
                    estimateHintState.value = "平台参考价 ${Fmt.money(est)}（按约 ${"%.0f".format(km)} 公里测算）"
                    // Commas are stripped so the price field holds a plain number that the decimal
                    // keyboard field can accept.
                    price = Fmt.moneyPlain(est).replace(",", "")
                    toast(context, "已填入参考价")
                } else toast(context, "暂未返回参考价，请手动填写")
            }.onFailure { toast(context, it.message ?: "测算失败，请手动填写") }
            // Reached after either branch, because runCatching turns a thrown error into the
            // onFailure path instead of leaving the coroutine.
            estimatingState.value = false
        }
    }
}
