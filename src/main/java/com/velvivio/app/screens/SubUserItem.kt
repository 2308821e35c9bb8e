/*
 * Renders one sub-user row of a lazy list as a clickable card. Tapping it launches a coroutine
 * that fetches that driver's detail and publishes it into the shared detail state, with
 * detailLoading set around the request. The card shows a name line, an optional plate, the phone,
 * and weighing counts and totals, each read from the JSON item with fallback keys.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SubUserItem(
    scope: LazyItemScope,
    index: Int,
    items: List<JsonObject>,
    coroutineScope: CoroutineScope,
    state: UserAppState,
    context: Context,
    detailLoading: MutableState<Boolean>,
    detail: MutableState<JsonObject?>,
) {
    val item = items[index]
    // Read during composition and captured by the click lambda, which converts it to Long for the
    // detail request.
    val driverId = JsonX.i(item, "driverId", "id")
    NcCard(
        onClick = {
            coroutineScope.launch {
                detailLoading.value = true
                // On failure, detail keeps its previous value and a toast shows the error.
                // detailLoading is cleared after either outcome.
                runCatching { state.repo.subUserDetail(driverId.toLong()) }
                    .onSuccess { resp ->
                        detail.value = resp
                    }.onFailure { toast(context, it.message ?: "加载失败") }
                detailLoading.value = false
            }
        },
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Blank parts and any part ending in 号 are dropped and the rest joined with a space.
            // For example, driverNo "A12" and driverName "张三" give "A12 张三". If nothing survives,
            // it falls back to driverName or name, then "-".
            Text(
                listOf(
                    JsonX.str(item, "driverNo", "号"),
                    JsonX.str(item, "driverName"),
                ).filter { it.isNotBlank() && !it.endsWith("号") }
                    .joinToString(" ")
                    .ifBlank { JsonX.str(item, "driverName", "name", default = "-") },
                fontWeight = FontWeight.Medium,
                fontSize = NcText.mdPlus,
            )
            val plate = JsonX.str(item, "plateNumber", "plate")
            if (plate.isNotBlank()) {
                Text("车牌 $plate", fontSize = NcText.sm, color = NcColors.textMuted)
            }
            Text(
                "电话 ${JsonX.str(item, "contactPhone", "phone", default = "-")}",
                fontSize = NcText.sm,
                color = NcColors.textMuted,
            )
            // Flat fields on the item win over pointSummary, which is read only when pointCount,
            // coalTotal or cokeTotal is absent or null.
            val pointSummary = JsonX.obj(item, "pointSummary")
            // A value that is an object or array also falls through to pointSummary. Doubles use
            // Kotlin's default formatting, so 12 tonnes shows as "12.0".
            Text(
                "电子磅：称重${(item["pointCount"] as? JsonPrimitive)?.asInt ?: JsonX.i(pointSummary, "totalCount")}笔 " +
                    "原煤${(item["coalTotal"] as? JsonPrimitive)?.asDouble ?: JsonX.getDouble(pointSummary, "coalSum")}吨 " +
                    "焦炭${(item["cokeTotal"] as? JsonPrimitive)?.asDouble ?: JsonX.getDouble(pointSummary, "cokeSum")}吨",
                fontSize = NcText.sm,
            )
            // Plain caption; the whole card handles the tap.
            Text("详情与历史磅单 ›", fontSize = NcText.sm, color = NcColors.link)
        }
    }
}
