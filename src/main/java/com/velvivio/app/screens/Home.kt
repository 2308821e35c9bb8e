/*
 * Renders the home feed as one lazy column whose sections depend on login state and role.
 * HomeScreen keeps all screen data in remembered MutableState holders and passes those same
 * holders to loadHomeData and to the error and hero items, so those calls can fill or change them
 * and the column recomposes from their values. A keyed effect reloads the data whenever login or
 * role changes, and signed-out users see GuestHome instead. The private Home* functions are thin
 * section wrappers that forward to item builders, either passing the LazyItemScope in or calling
 * invoke() with it as receiver.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTextStyle
import kotlinx.coroutines.CoroutineScope

@Composable
fun HomeScreen() {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the first frame for a signed-in user shows the placeholder instead of empty
    // lists before the effect has run.
    val loading = remember { mutableStateOf(true) }
    // An empty string counts as no error because the branch below uses isNullOrBlank, so both ""
    // and null show content.
    val err = remember { mutableStateOf<String?>("") }
    // Starts as an empty JsonObject instead of null, so readers see an object with no keys until
    // data arrives.
    val overview = remember { mutableStateOf<JsonObject?>(JsonObject()) }
    val hall = remember { mutableStateOf<List<DemandItem>>(emptyList()) }
    val myDemands = remember { mutableStateOf<List<DemandItem>>(emptyList()) }
    val recentOrders = remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    val driverAccepting = remember { mutableStateOf(true) }
    val verifyStatus = remember { mutableStateOf<String?>("") }
    val walletBalance = remember { mutableStateOf(0.0) }

    // Fetches the home data for the current role; shared by the initial effect and the retry action.
    suspend fun load() {
        loadHomeData(loading, err, state, overview, driverAccepting, verifyStatus, walletBalance, hall, recentOrders, myDemands)
    }

    // Keyed on both loggedIn and role, so a login or a role switch cancels any running load and
    // starts a new one with the new role.
    LaunchedEffect(state.loggedIn, state.role) {
        if (state.loggedIn) {
            load()
        } else {
            // Signed-out users skip loading, so the flag is cleared here instead of being left at
            // its initial true.
            loading.value = false
        }
    }

    // The effect above is registered before this early return, so it still reacts when loggedIn
    // later turns true.
    if (!state.loggedIn) {
        GuestHome()
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = NcSpace.page),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { HomeHeader(state) }

        when {
            loading.value -> item { HomeLoadingPlaceholder() }
            !err.value.isNullOrBlank() -> item {
                HomeErrorBanner(scope, state, err, loading, overview, driverAccepting, verifyStatus, walletBalance, hall, recentOrders, myDemands)
            }
            else -> {
                item { HomeWelcomeCard(state, ctx, scope, overview, walletBalance, driverAccepting, verifyStatus) }

                // The role match ignores case, so "driver" also qualifies; any other role,
                // including an empty one, takes the demands branch below.
                if (state.role.equals("DRIVER", true)) {
                    item { HomeDriverBanner() }
                }

                item { HomeQuickActions(state) }

                if (state.role.equals("DRIVER", true)) {
                    item { HomeDriverSectionTitle(state) }
                    if (hall.value.isEmpty()) item { HomeEmptyHall() }
                    else items(hall.value.size) { i -> HomeDemandRow(hall.value, i, state) }
                    // The recent-orders title and rows appear only when there is at least one
                    // order, so an empty list adds nothing rather than an empty section.
                    if (recentOrders.value.isNotEmpty()) {
                        item { HomeRecentOrdersTitle() }
                        items(recentOrders.value.size) { i -> HomeOrderRow(recentOrders.value, i, state) }
                    }
                } else {
                    item { HomeMyDemandsTitle(state) }
                    if (myDemands.value.isEmpty()) item { HomeEmptyDemands(state) }
                    else items(myDemands.value.size) { i -> HomeDemandRow(myDemands.value, i, state) }
                    if (recentOrders.value.isNotEmpty()) {
                        item { HomeRecentOrdersTitle() }
                        items(recentOrders.value.size) { i -> HomeOrderRow(recentOrders.value, i, state) }
                    }
                }

                // Added after the role branches, so it closes the list for both roles.
                item { HomeFooter() }
            }
        }
    }
}

@Composable
private fun GuestHomeLegacy() {
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(32.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("🚘", fontSize = 56.sp)
        Spacer(Modifier.height(16.dp))
        Text("欢迎来到 驾否", fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(32.dp))
        Button(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp)) {
            Text("登录 / 注册")
        }
        Spacer(Modifier.height(12.dp))
        Text("登录后可确认身份，查看代驾订单或接单", fontSize = 12.sp, color = NcColors.OnSurfaceMute)
    }
}

// ---- 首页各分区：由 HeroCard、DemandCard、OrderRow、LocationReportCard 等及 *Item 组件拼装 ----

@Composable
private fun HomeLoadingPlaceholder() {
    // The fixed 240dp height gives the loading indicator room while the rest of the column is
    // empty.
    Box(Modifier.fillMaxWidth().height(240.dp)) { NcLoading() }
}

/**
 * ErrorStateItem receives the same state holders as the load call, and its result is invoked with
 * this LazyItemScope.
 */
@Composable
private fun LazyItemScope.HomeErrorBanner(
    scope: CoroutineScope, state: UserAppState, err: MutableState<String?>, loading: MutableState<Boolean>,
    overview: MutableState<JsonObject?>, accepting: MutableState<Boolean>, verifyStatus: MutableState<String?>,
    balance: MutableState<Double>, hall: MutableState<List<DemandItem>>, recentOrders: MutableState<List<OrderItem>>,
    myDemands: MutableState<List<DemandItem>>,
) = ErrorStateItem(scope, state, err, loading, overview, accepting, verifyStatus, balance, hall, recentOrders, myDemands)(this)

/**
 * The hero item gets the Context and coroutine scope with the shared holders, so it can work
 * beyond composition.
 */
@Composable
private fun LazyItemScope.HomeWelcomeCard(
    state: UserAppState, ctx: Context, scope: CoroutineScope, overview: MutableState<JsonObject?>,
    balance: MutableState<Double>, accepting: MutableState<Boolean>, verifyStatus: MutableState<String?>,
) = HeroCardItem(state, ctx, scope, overview, balance, accepting, verifyStatus)(this)

@Composable
private fun HomeDriverBanner() = LocationReportCard()

@Composable
private fun LazyItemScope.HomeQuickActions(state: UserAppState) = with(QuickActionsRowItem(state)) { invoke() }

@Composable
private fun LazyItemScope.HomeDriverSectionTitle(state: UserAppState) = with(NearbyHeaderItem(state)) { invoke() }

@Composable
private fun HomeEmptyHall() {
    NcCard { NcEmpty("附近暂无货源") }
}

@Composable
private fun LazyItemScope.HomeDemandRow(list: List<DemandItem>, index: Int, state: UserAppState) =
    with(DemandItemContent(list, state)) { invoke(index) }

@Composable
private fun HomeRecentOrdersTitle() {
    Text("最近订单", style = NcTextStyle.h2, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun LazyItemScope.HomeOrderRow(list: List<OrderItem>, index: Int, state: UserAppState) =
    with(OrderItemContent(list, state)) { invoke(index) }

@Composable
private fun LazyItemScope.HomeMyDemandsTitle(state: UserAppState) = with(MyGoodsHeader(state)) { invoke() }

@Composable
private fun LazyItemScope.HomeEmptyDemands(state: UserAppState) = with(PublishEmptyItem(state)) { invoke() }

@Composable
private fun HomeFooter() {
    // Inside the column's 12dp spacing, this leaves 24dp of clear space below the last item.
    Spacer(Modifier.height(24.dp))
}
