/*
 * Renders the orders tab from state owned by the caller, showing a spinner, an error with retry, a
 * shipper's published demands, or a list of orders. Every list and flag arrives as a MutableState,
 * so this composable only reads it and recomposes when those values change. The retry path hands
 * the same holders back to OrdersScreenLoad in a coroutine on the given scope. Taps push the
 * publish or detail screens onto the app state, or switch the tab.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvivio.app.Screen
import com.velvivio.app.Tab
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcBadge
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.StatusText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isDriver and segment pick which list is shown; refreshing and filter are not read here and only
 * travel to the reload on retry.
 */
@Composable
internal fun OrdersScreenContent(
    scope: CoroutineScope,
    isDriver: Boolean,
    state: UserAppState,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    orders: MutableState<List<OrderItem>>,
    demands: MutableState<List<DemandItem>>,
    refreshing: MutableState<Boolean>,
    segment: MutableState<Int>,
    filter: MutableState<Int>
) {
    // Branch order matters: loading wins over an error and an error wins over any list, so rows
    // are hidden while a load runs or after it fails. In the final branch, drivers with no orders
    // get an action that switches to the hall tab, while shippers get no action.
    when {
        loading.value -> NcLoading()
        error.value.isNotBlank() -> NcErrorState(error.value) {
            // The reload receives the very same state holders, so whatever it sets on them
            // recomposes this screen.
            scope.launch { OrdersScreenLoad(isDriver, orders, demands, loading, refreshing, error, segment, filter, state) }
        }
        // Shippers on a non-zero segment see their published demands instead of orders
        !isDriver && segment.value != 0 -> if (demands.value.isEmpty()) {
            // With no demands, the empty state's action opens the publish screen.
            NcEmpty("\u8fd8\u6ca1\u6709\u53d1\u5e03\u8fc7\u8d27\u6e90", "\u53bb\u53d1\u5e03", { state.push(Screen.Publish) })
        } else {
            // Each card shows the route, the status label and the estimated price as a badge.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(NcSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The tapped demand goes along as the detail screen's seed.
                items(demands.value) { demand ->
                    NcCard(onClick = {
                        state.push(Screen.DemandDetail(demand.id, demand))
                    }) { Row(verticalAlignment = Alignment.CenterVertically) { Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text("${demand.fromText} \u2192 ${demand.toText}", style = MaterialTheme.typography.titleMedium, maxLines = 1); NcText(StatusText.label(demand.status), muted = true) }; NcBadge(Fmt.money(demand.estimatedPrice)) } }
                }
            }
        }
        else -> if (orders.value.isEmpty()) NcEmpty("\u8fd9\u91cc\u8fd8\u6ca1\u6709\u8ba2\u5355", if (isDriver) "\u53bb\u5927\u5385\u770b\u770b" else null, if (isDriver) ({ state.tab = Tab.Hall }) else null)
        else LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(orders.value) { order -> OrderRow(order, OrderDetailClick(state, order)) } }
    }
}
