package com.velvivio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcSpace
import kotlinx.coroutines.launch

@Composable
fun HomeScreen() {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    var overview by remember { mutableStateOf(JsonObject()) }
    var hall by remember { mutableStateOf<List<DemandItem>>(emptyList()) }
    var myDemands by remember { mutableStateOf<List<DemandItem>>(emptyList()) }
    var recentOrders by remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    var driverAccepting by remember { mutableStateOf(true) }
    var verifyStatus by remember { mutableStateOf("") }
    var walletBalance by remember { mutableStateOf(0.0) }

    // Fetches the home data for the current role; shared by the initial effect and the retry action.
    suspend fun load() {
        // Clearing err here lets a retry replace the error banner with the loading placeholder.
        loading = true; err = ""
        try {
            // Case-insensitive match; any role other than DRIVER takes the non-driver branch.
            if (state.role.equals("DRIVER", true)) {
                val ov = VelviVioApi.driverOverview()
                overview = ov
                // Prefers "acceptDemand", falls back to "accepting", and treats a missing key as
                // accepting.
                driverAccepting = ov.get("acceptDemand")?.asBoolean
                    ?: ov.get("accepting")?.asBoolean ?: true
                hall = VelviVioApi.driverDemandHall(page = 1)
                // A wallet failure shows a balance of 0.0 instead of failing the whole home load.
                walletBalance = runCatching { VelviVioApi.getWallet().balance.toDouble() }.getOrDefault(0.0)
                recentOrders = VelviVioApi.driverOrders()
                // Clears the other role's data so a role switch does not show stale rows.
                myDemands = emptyList()
            } else {
                verifyStatus = VelviVioApi.getVerifyStatus().status
                // A wallet failure shows a balance of 0.0 instead of failing the whole home load.
                walletBalance = runCatching { VelviVioApi.getWallet().balance.toDouble() }.getOrDefault(0.0)
                myDemands = VelviVioApi.myDemands(page = 1)
                // Clears the other role's data so a role switch does not show stale rows.
                hall = emptyList()
                recentOrders = VelviVioApi.myOrders()
                overview = JsonObject()
            }
        } catch (e: Exception) { err = e.message ?: "加载失败" }
        finally { loading = false }
    }

    // Keyed on login and role, so logging in or switching role cancels any running load and
    // fetches again.
    LaunchedEffect(state.loggedIn, state.role) {
        if (state.loggedIn) {
            load()
        } else {
            // Clears the initial true so no spinner state is left while logged out.
            loading = false
        }
    }

    // This early return comes after LaunchedEffect so the effect stays registered and can react to
    // a later login.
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
            // Loading wins over a stale error, so a retry shows the placeholder rather than the
            // old banner.
            loading -> item { HomeLoadingPlaceholder() }
            err.isNotBlank() -> item {
                // Retry runs in the screen's scope and is cancelled if the screen leaves
                // composition.
                HomeErrorBanner(err) { scope.launch { load() } }
            }
            else -> {
                item { HomeWelcomeCard(state, ctx, scope, overview, walletBalance, driverAccepting, verifyStatus) }

                if (state.role.equals("DRIVER", true)) {
                    item { HomeDriverBanner() }
                }

                item { HomeQuickActions(state) }

                if (state.role.equals("DRIVER", true)) {
                    item { HomeDriverSectionTitle(state) }
                    if (hall.isEmpty()) item { HomeEmptyHall() }
                    else items(hall) { d -> HomeDemandRow(d, state) }
                    if (recentOrders.isNotEmpty()) {
                        item { HomeRecentOrdersTitle() }
                        items(recentOrders) { o -> HomeOrderRow(o, state) }
                    }
                } else {
                    item { HomeMyDemandsTitle(state) }
                    if (myDemands.isEmpty()) item { HomeEmptyDemands(state) }
                    else items(myDemands) { d -> HomeDemandRow(d, state) }
                    if (recentOrders.isNotEmpty()) {
                        item { HomeRecentOrdersTitle() }
                        items(recentOrders) { o -> HomeOrderRow(o, state) }
                    }
                }

                item { HomeFooter() }
            }
        }
    }
}

@Composable
private fun GuestHome() {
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
