/*
 * Shows the user's orders, or for non-driver roles the demands they published, with a status
 * filter row and pull-to-refresh. OrdersScreen owns every list, flag, segment and filter value as
 * a remembered MutableState. It hands them to the load effect, the refresh launcher and
 * OrdersScreenContent. OrdersScreenLoad reads segment and filter to choose one request and writes
 * its result back into those same states. Only page 1 is requested.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcRefreshBox
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 订单筛选：状态码 to 标签；空码即全部。 */
private val ORDER_FILTERS = listOf("" to "全部", "TRANSPORTING" to "运输中", "PENDING_SETTLEMENT" to "待结算", "COMPLETED" to "已完成", "CANCELLED" to "已取消")

/** 订单 Tab：司机看订单；货主/中介可切到“我的货源”。 */
@Composable
fun OrdersScreen() {
    val state = LocalApp.current
    val scope = rememberCoroutineScope()
    // The role match ignores case, so "driver" also counts as a driver.
    val isDriver = state.role.equals("DRIVER", ignoreCase = true)
    val orders = remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    val demands = remember { mutableStateOf<List<DemandItem>>(emptyList()) }
    // Starts true before the first fetch; OrdersScreenLoad sets it false once a request ends.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Index 0 is the orders list and 1 the demands list; for drivers the label list has only index
    // 0.
    val segment = remember { mutableStateOf(0) }
    // Holds an index into ORDER_FILTERS, not a status code; index 0 maps to the empty code
    // labelled as all.
    val filter = remember { mutableStateOf(0) }

    // Reloads on entry and whenever the segment or the status filter changes.
    LaunchedEffect(segment.value, filter.value, block = LoadOrdersEffect(isDriver, orders, demands, loading, refreshing, error, segment, filter, state))

    Column(Modifier.fillMaxSize().background(NcColors.bgPage).statusBarsPadding()) {
        Column(Modifier.fillMaxWidth().background(NcColors.bgCard).padding(horizontal = NcSpace.page, vertical = 10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Drivers have one list; the others can switch to the demands they published.
                (if (isDriver) listOf("我的订单") else listOf("我的订单", "我的货源")).forEachIndexed { i, label ->
                    Text(label, color = if (segment.value == i) NcColors.ink else NcColors.textTertiary, fontSize = NcText.xxl,
                        fontWeight = if (segment.value == i) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.clickable { segment.value = i })
                }
            }
            // The chips show only while orders are listed. On the demands segment they are hidden
            // but filter keeps its value, and OrdersScreenLoad does not read it there.
            if (isDriver || segment.value == 0) Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the index is stored on tap; the status code is looked up from ORDER_FILTERS
                // when loading.
                ORDER_FILTERS.forEachIndexed { i, (_, label) ->
                    Box(Modifier.background(if (filter.value == i) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.pill)).clickable { filter.value = i }.padding(horizontal = 14.dp, vertical = 6.dp)) {
                        Text(label, color = if (filter.value == i) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.xs)
                    }
                }
            }
        }
        // refreshing is set true before the launch, so a load that sees it leaves loading alone
        // and the current list stays on screen.
        NcRefreshBox(refreshing.value, { refreshing.value = true; scope.launch(block = RefreshOrders(isDriver, orders, demands, loading, refreshing, error, segment, filter, state)) }, Modifier.fillMaxSize()) {
            OrdersScreenContent(scope, isDriver, state, loading, error, orders, demands, refreshing, segment, filter)
        }
    }
}

/** 拉第一页订单（按筛选状态）或货源；下拉刷新时保留列表只显示刷新指示。 */
internal suspend fun OrdersScreenLoad(
    isDriver: Boolean,
    ordersState: MutableState<List<OrderItem>>,
    demandsState: MutableState<List<DemandItem>>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    segmentState: MutableState<Int>,
    filterState: MutableState<Int>,
    appState: UserAppState,
) {
    // During a pull-to-refresh the loading flag is not raised; the error is cleared in both cases.
    if (!refreshingState.value) loadingState.value = true
    errorState.value = ""
    // A CancellationException is rethrown so a cancelled load ends instead of showing an error;
    // other failures store the message, or a fixed fallback when it is null.
    runCatching {
        // A non-driver on segment 1 fetches demands page 1; any other case fetches orders page 1
        // with the filter's code, so filter 2 sends "PENDING_SETTLEMENT". Only the first element
        // of the returned pair is kept.
        if (!isDriver && segmentState.value != 0) demandsState.value = appState.repo.demands(1).first
        else ordersState.value = appState.repo.orders(1, ORDER_FILTERS[filterState.value].first).first
    }.onFailure { if (it is CancellationException) throw it; errorState.value = it.message ?: "加载失败" }
    // Both flags clear after success or an ordinary failure; a rethrown cancellation leaves this
    // line and never reaches it.
    loadingState.value = false; refreshingState.value = false
}
