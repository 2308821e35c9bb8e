/*
 * Two Compose screens for a broker: one lists orders under four status tabs, and the other lists
 * drivers and opens a detail dialog for a chosen driver. Each screen keeps its list, a loading
 * flag and an error text in remembered state. It fetches through appState.repo from a coroutine
 * scope tied to the composition, and a LaunchedEffect starts the first load once. Rendering picks
 * loading, error, empty or list, in that order. Rows are raw JsonObject values read field by field
 * with JsonX and formatted with Fmt.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

/** 中介订单。 */
@Composable
fun BrokerOrdersScreen() {
    // appState supplies both the repository used for fetching and pop() for the top bar's back
    // arrow.
    val appState = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var orders by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Holds the selected tab code, 1 to 4, matching the labels below. It starts at 1, so the first
    // tab is highlighted before any tap.
    var status by remember { mutableStateOf(1) }
    // Starts true so the spinner shows on first composition, before the LaunchedEffect has started
    // the request.
    var loading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf("") }

    // Resets loading and error before launching, so a retry or a tab tap returns to the spinner at
    // once. Calls may overlap, and each coroutine runs to completion on its own.
    fun loadOrders() {
        loading = true
        errorText = ""
        // The tab is captured now so the later check compares the tab that started this request
        // with the one on screen when the reply arrives.
        val tab = status
        scope.launch {
            // Only the first page of the role's order list is requested, each row kept as its
            // raw JSON. Nothing here loads further pages. A reply for a tab left meanwhile is
            // dropped.
            val res = runCatching { appState.repo.orders(1) }
            // The early return also skips clearing loading. For example, tapping tab 2 and then
            // tab 3 quickly drops the tab-2 reply, and the spinner stays until the tab-3 load
            // finishes.
            if (tab != status) return@launch
            // Only the first element of the returned pair is used. On failure the previous orders
            // are kept but hidden behind the error state, and the message, or 加载失败 when there is
            // none, is also toasted.
            res.onSuccess { orders = it.first.map { o -> o.raw } }
                .onFailure { errorText = it.message ?: "加载失败"; toast(context, errorText) }
            // Reached after both success and failure, because runCatching keeps the exception
            // inside the coroutine.
            loading = false
        }
    }

    // Keyed on Unit, so this load runs once when the screen enters composition and not on
    // recomposition. Later loads come from tab taps and retry.
    LaunchedEffect(Unit) { loadOrders() }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        NcTopBar("中介订单", onBack = { appState.pop() })
        Row(
            Modifier.padding(horizontal = NcSpace.page, vertical = 8.dp).fillMaxWidth().clip(RoundedCornerShape(NcRadius.lg)).background(NcColors.bgCard).border(1.dp, NcColors.divider, RoundedCornerShape(NcRadius.lg)).padding(all = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each pair is a tab code and its label. The code is what gets stored in status, and a
            // tab counts as selected when its code equals status.
            listOf(1 to "待接单", 2 to "已接单", 3 to "进行中", 4 to "已完成").forEach { (code, label) ->
                val selected = status == code
                // Weight 1f makes the four tabs share the row width equally. The click sets status
                // before calling loadOrders, so the tab it captures is the newly chosen one.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(NcRadius.md)).background(if (selected) NcColors.primary else NcColors.bgCard).clickable { status = code; loadOrders() }.padding(all = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (selected) Color.White else NcColors.ink, fontSize = NcText.sm, fontWeight = FontWeight.Medium)
                }
            }
        }

        when {
            // The spinner wins over an old error, and an error wins over a stale list. So the
            // empty and list branches are reached only once a load has succeeded.
            loading -> NcLoading()
            errorText.isNotBlank() -> NcErrorState(errorText, onRetry = { loadOrders() })
            orders.isEmpty() -> NcEmpty("暂无订单")
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = NcSpace.page, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Rows have no key, so Compose tracks them by position when the list is replaced.
                items(orders.size) { i ->
                    val order = orders[i]
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(NcRadius.lg)).background(NcColors.bgCard).padding(all = 14.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // A blank serviceType falls back to the 代驾订单 label. Status, creation
                            // time and amount are each read with the key names given to JsonX and
                            // passed through Fmt.
                            Text(JsonX.s(order, "serviceType").ifBlank { "代驾订单" }, color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text(Fmt.statusText(JsonX.i(order, "status", "orderStatus")), color = NcColors.primary, fontSize = NcText.sm)
                        }
                        Row(Modifier.padding(horizontal = 0.dp, vertical = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Text(Fmt.date(JsonX.s(order, "gmtCreate", "createTime")), color = NcColors.textTertiary, fontSize = NcText.xs, modifier = Modifier.weight(1f))
                            Spacer(Modifier.size(8.dp))
                            Text(Fmt.money(JsonX.d(order, "amount")), color = NcColors.danger, fontSize = NcText.base, fontWeight = FontWeight.SemiBold)
                        }
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            // maxLines = 1 keeps a long address from growing the card. Both
                            // prefixes are shown even when the address is empty.
                            Text("起点：" + JsonX.s(order, "startAddress"), color = NcColors.ink, fontSize = NcText.sm, maxLines = 1, modifier = Modifier.fillMaxWidth())
                            Text("终点：" + JsonX.s(order, "endAddress"), color = NcColors.ink, fontSize = NcText.sm, maxLines = 1, modifier = Modifier.padding(top = 4.dp).fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

/** 名下司机。 */
@Composable
fun SubUserScreen() {
    val appState = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state is kept as a MutableState holder with a delegated read beside it. This lets the
    // holders themselves, rather than plain values, be passed to loadSubUsers.
    val subUsersS = remember { mutableStateOf<List<JsonObject>>(emptyList()) }; val subUsers by subUsersS
    val loadingS = remember { mutableStateOf(true) }; val loading by loadingS
    val errorTextS = remember { mutableStateOf("") }; val errorText by errorTextS
    // Holds the driver detail JSON. A non-null value shows the detail dialog, and null closes it.
    var detail by remember { mutableStateOf<JsonObject?>(null) }
    // True while a detail request is in flight; it drives the 加载中 dialog below.
    var detailLoading by remember { mutableStateOf(false) }

    // Declared suspend so the LaunchedEffect can call it directly while retry launches it in the
    // remembered scope.
    suspend fun load() {
        // Requests the first page of drivers; the spinner stays until the reply is in.
        loadSubUsers(loadingS, errorTextS, appState, subUsersS)
    }

    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NcTopBar("名下司机", onBack = { appState.pop() })
        when {
            loading -> NcLoading()
            // Retry runs outside any coroutine, so it launches load in the remembered scope.
            errorText.isNotBlank() -> NcErrorState(errorText, onRetry = { scope.launch { load() } })
            subUsers.isEmpty() -> NcEmpty("暂无往来司机")
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(subUsers) { user ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(NcRadius.lg)).background(NcColors.bgCard).padding(all = 14.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            // The name is drawn 2sp larger than the base text size; a base of
                            // 14sp, for example, gives 16sp. The order count follows 往来订单 as a
                            // plain number.
                            Text(JsonX.s(user, "name"), color = NcColors.ink, fontSize = (NcText.base.value + 2).sp, fontWeight = FontWeight.SemiBold)
                            Text("手机：" + Fmt.phoneMask(JsonX.s(user, "mobile", "phone")), color = NcColors.textTertiary, fontSize = NcText.xs)
                            Text("往来订单：" + JsonX.i(user, "totalOrders", "orderCount"), color = NcColors.success, fontSize = NcText.xs)
                        }
                        // The id is read from the row at click time. detailLoading is set before
                        // launching so the loading dialog appears at once, and it is cleared after
                        // either success or failure. A failed request only shows a toast and
                        // leaves detail as it was.
                        OutlinedButton(
                            onClick = { val userId = JsonX.getLong(user, "id"); detailLoading = true; scope.launch { runCatching { appState.repo.subUserDetail(userId) }.onSuccess { detail = it }.onFailure { toast(context, it.message ?: "加载失败") }; detailLoading = false } },
                            shape = RoundedCornerShape(NcRadius.md),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text("详情", color = NcColors.primary, fontSize = NcText.sm, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }

    // This dialog ignores back and outside taps, so only 关闭 hides it. Closing it does not cancel
    // the request, and the detail dialog can still open when the reply arrives.
    if (detailLoading) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { detailLoading = false }) { Text("关闭") } },
            title = { Text("加载中…", color = NcColors.ink) },
            shape = RoundedCornerShape(NcRadius.xl),
            containerColor = NcColors.bgCard,
        )
    }

    // Shown whenever detail is non-null, and both dismiss and 关闭 clear it. detailLoading is
    // cleared in the same coroutine right after detail is set, so the loading dialog goes away as
    // this one appears.
    detail?.let { value ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = { TextButton(onClick = { detail = null }) { Text("关闭") } },
            title = {
                Text(
                    JsonX.s(value, "name").ifBlank { "司机详情" },
                    fontSize = NcText.lg,
                    fontWeight = FontWeight.SemiBold,
                )
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    NcInfoRow("手机号", Fmt.phoneMask(JsonX.s(value, "phone", "mobile")))
                    NcInfoRow("承运单量", JsonX.i(value, "orderCount", "totalOrders").toString())
                    NcInfoRow("累计金额", Fmt.money(JsonX.d(value, "totalAmount", "amount")))
                    NcInfoRow("车辆", JsonX.s(value, "plateNo", "vehicleNo"))
                    // The rating is shown with one decimal only when it is above zero; 4.56, for
                    // example, becomes 4.6. Zero or a negative value shows 暂无评分.
                    NcInfoRow("评分", if (JsonX.d(value, "rating") > 0) "%.1f".format(JsonX.d(value, "rating")) else "暂无评分")
                    // The orders field is converted with JsonX.list. When the result is empty, the
                    // whole 最近订单 section is left out.
                    val orders = JsonX.list(value["orders"])
                    if (orders.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text("最近订单", style = NcTextStyle.h2)
                        // At most five orders are listed; a driver with eight shows the first five
                        // in the order received.
                        orders.take(5).forEach { order ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                // A blank order number shows a dash, so the row still has text
                                // beside its amount.
                                Text(JsonX.s(order, "orderNo").ifBlank { "—" }, color = NcColors.textTertiary, fontSize = NcText.xs, modifier = Modifier.weight(1f))
                                Text(Fmt.money(JsonX.d(order, "price", "amount")), color = NcColors.ink, fontSize = NcText.sm)
                            }
                        }
                    }
                }
            },
            shape = RoundedCornerShape(NcRadius.xl),
            containerColor = NcColors.bgCard,
        )
    }
}
