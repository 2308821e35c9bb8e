/*
 * Builds the root Compose UI of the user app around one remembered UserAppState, which is shared
 * with every screen through LocalApp. Effects in UserApp copy values between that state and
 * PushCenter: the login status starts or stops push, the selected tab sets the messages-screen
 * flag, and pending notification targets become pushed screens or tab switches. MainShell chooses
 * the tab body from the login status and the tab, and BottomBar writes the selected tab back into
 * the state. While logged out, tabs other than Home and Profile show a prompt whose buttons push
 * the login or register screen.
 */
package com.velvivio.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvivio.app.screens.HallScreen
import com.velvivio.app.screens.HomeScreen
import com.velvivio.app.screens.MessageScreen
import com.velvivio.app.screens.OrdersScreen
import com.velvivio.app.screens.ProfileScreen
import com.velvivio.core.push.Notify
import com.velvivio.core.push.PushCenter
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcCell
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcDivider
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.VelviVioTheme
import com.velvivio.core.ui.toast
import com.velvivio.core.update.UpdateEntryRow
import com.velvivio.core.update.UpdateManager

/**
 * Any composable that reads this outside the provider in UserApp fails with error(), so every
 * screen must be composed beneath UserApp.
 */
val LocalApp = staticCompositionLocalOf<UserAppState> { error("no app state") }

/** 模块根 */
@Composable
fun UserApp(context: Context) {
    // remember keeps one state object for the life of this composition, so the context passed on
    // the first composition is the one the state holds.
    val s = remember { UserAppState(context) }
    val scope = rememberCoroutineScope()

    // 版本检测：冷启动即查（silent）
    LaunchedEffect(Unit) { UpdateManager.init(context); UpdateManager.check(context, "user", 16, silent = true) }

    // 登录态变化 → 起/停推送 + 拉未读数
    val loggedIn = s.loggedIn
    // The key is the value read during composition, so the effect restarts on each login or logout
    // and PushCenter follows the current status.
    LaunchedEffect(loggedIn) {
        if (s.loggedIn) { PushCenter.start(context); PushCenter.refreshUnread() }
        else PushCenter.stop()
    }

    // 订阅推送：收到新通知 → 发系统通知（开关关闭或静默消息时不弹）
    LaunchedEffect(Unit) {
        // The callback is set once but reads s.tab when a message arrives, not when it was set,
        // because s is the same remembered object. A message that comes while the app is visible
        // on the Messages tab updates nothing in the system tray.
        PushCenter.onMessage = { msg ->
            if (!msg.silent && PushCenter.notificationsEnabled) {
                // 当前停在消息中心且前台可见时，用户已能在列表看到，不再弹系统通知
                val watchingMessages = PushCenter.appVisible && s.tab == Tab.Messages
                if (!watchingMessages) Notify.show(context, msg.id, msg.title, msg.content, msg.type, msg.orderId)
            }
        }
    }

    // 在消息中心 → 清系统通知栏并刷新未读数
    LaunchedEffect(s.tab, loggedIn) {
        // Stays false while logged out even if the Messages tab is selected, and is recomputed
        // whenever the tab or the login status changes.
        PushCenter.onMessagesScreen = s.loggedIn && s.tab == Tab.Messages
        if (PushCenter.onMessagesScreen) {
            Notify.clearAll(context)
            PushCenter.refreshUnread()
        }
    }

    // 点通知 → 打开订单详情 / 切到消息中心（仅登录后处理）
    val pendingOrderId = PushCenter.pendingOrderId
    // Both values are read during composition so that a new notification target changes the
    // effect's keys and starts it again.
    val pendingMessages = PushCenter.pendingMessages
    LaunchedEffect(loggedIn, pendingOrderId, pendingMessages) {
        // Targets that arrive while logged out are kept, and they are handled once loggedIn
        // becomes true and restarts this effect.
        if (!s.loggedIn) return@LaunchedEffect
        when {
            // The order id is cleared before the push, so a restart does not open the same order
            // twice. If both targets are pending, the order opens first, and the messages flag
            // waits for a later run of the effect.
            PushCenter.pendingOrderId > 0L -> { val id = PushCenter.pendingOrderId; PushCenter.pendingOrderId = 0L; s.push(Screen.OrderDetail(id)) }
            PushCenter.pendingMessages -> { PushCenter.pendingMessages = false; s.tab = Tab.Messages }
        }
    }

    // 会话过期提示：提示一次后清空
    LaunchedEffect(s.expiredNotice) {
        // Clearing the notice changes the key, so the effect runs again, finds a blank string and
        // does nothing; an identical notice shows again only after this reset.
        if (s.expiredNotice.isNotBlank()) { toast(context, s.expiredNotice); s.expiredNotice = "" }
    }

    // 系统返回键：栈内页面返回到上一层（堆栈只剩主壳时不拦截）
    BackHandler(enabled = s.stack.size > 1) { s.pop() }

    // The provider wraps the theme, so all content, including dialogs and screens opened from the
    // stack, can read both.
    CompositionLocalProvider(LocalApp provides s) {
        VelviVioTheme { UserAppContent(context, s) }
    }
}

/** 主壳：Tab 内容 + 底部栏。未登录时可看首页与访客“我”页，其余 Tab 显示登录引导 */
@Composable
internal fun MainShell() {
    val s = LocalApp.current
    // The bar lists only these tabs, but the body below switches on s.tab by itself.
    val tabs = s.tabsForRole()
    val tab = s.tab
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        Box(Modifier.weight(1f)) {
            // Logged out: Home is shown as usual, Profile becomes the guest page, and Hall, Orders
            // and Messages show the login prompt named after that tab.
            if (!s.loggedIn) {
                when (tab) {
                    Tab.Home -> HomeScreen()
                    Tab.Profile -> GuestProfile()
                    else -> LoginGate(s.tab.label)
                }
            } else {
                // Covers all five Tab values, so adding a tab requires a branch here.
                when (tab) {
                    Tab.Home -> HomeScreen()
                    Tab.Hall -> HallScreen()
                    Tab.Orders -> OrdersScreen()
                    Tab.Messages -> MessageScreen()
                    Tab.Profile -> ProfileScreen()
                }
            }
        }
        // Setting s.tab also restarts the messages-screen effect in UserApp, which clears system
        // notifications when Messages is chosen.
        BottomBar(tabs, s.tab) { s.tab = it }
    }
}

/** 底部栏：顶部细分隔，等份平铺，选中用 accentInk */
@Composable
private fun BottomBar(tabs: List<Tab>, current: Tab, onSelect: (Tab) -> Unit) {
    val s = LocalApp.current
    Column(Modifier.background(NcColors.bgCard)) {
        // A 1dp strip gives the bar its top border line.
        Box(Modifier.fillMaxWidth().height(1.dp).background(NcColors.borderLight))
        // navigationBarsPadding comes before height, so the 56dp row sits above the system
        // navigation inset instead of being shrunk by it.
        Row(Modifier.fillMaxWidth().navigationBarsPadding().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            tabs.forEach { t ->
                val sel = (t == current)
                Column(
                    Modifier.weight(1f).clickable { onSelect(t) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Box {
                        val iconColor = if (sel) NcColors.accentInk else NcColors.textTertiary
                        Icon(t.icon, contentDescription = t.label, tint = iconColor, modifier = Modifier.size(22.dp))
                        // Only the Messages tab gets a badge, for example 7 unread shows "7" and
                        // 150 shows "99+".
                        if (t == Tab.Messages && s.unread > 0) {
                            val badge = if (s.unread > 99) "99+" else s.unread.toString()
                            // The offset moves the badge up and to the right of the 22dp icon;
                            // widthIn keeps a 14dp circle for one digit and lets the pill widen
                            // for more.
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(x = 8.dp, y = (-3).dp)
                                    .height(14.dp).widthIn(min = 14.dp)
                                    .background(NcColors.error, RoundedCornerShape(NcRadius.pill))
                                    .padding(horizontal = 3.dp),
                                contentAlignment = Alignment.Center
                            ) { Text(text = badge, color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Medium) }
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    val tabColor = if (sel) NcColors.accentInk else NcColors.textTertiary
                    // The selected tab uses accentInk and medium weight for both its icon and its
                    // label.
                    Text(t.label, color = tabColor, fontSize = NcText.xs, fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal)
                }
            }
        }
    }
}

@Composable
private fun LoginGate(label: String) {
    val s = LocalApp.current
    Column(Modifier.fillMaxSize().background(NcColors.bgPage).padding(NcSpace.page), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.height(90.dp))
        Text("登录后查看$label", color = NcColors.ink, fontSize = NcText.xl, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("司机、货主、中介共用一个账号", color = NcColors.textTertiary, fontSize = NcText.sm)
        Spacer(Modifier.height(20.dp))
        // Both buttons push onto the stack, so the system back button closes the login or register
        // page and returns to this gate.
        NcPrimaryButton("手机号登录", { s.push(Screen.Login) }, Modifier.fillMaxWidth(0.66f))
        Spacer(Modifier.height(10.dp))
        NcSecondaryButton("注册新账号", { s.push(Screen.Register) }, Modifier.fillMaxWidth(0.66f))
    }
}

/** 未登录的“我”tab：登录入口 + 关于 App + 版本检查 */
@Composable
private fun GuestProfile() {
    val s = LocalApp.current
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(NcColors.bgPage).padding(NcSpace.xxl), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.height(60.dp))
        Text("登录后查看你的账号", color = NcColors.ink, fontSize = NcText.xl, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("司机抢单 · 货主发布 · 中介管理", color = NcColors.textTertiary, fontSize = NcText.sm)
        Spacer(Modifier.height(24.dp))
        NcPrimaryButton("手机号登录", { s.push(Screen.Login) }, Modifier.fillMaxWidth(0.7f))
        Spacer(Modifier.height(12.dp))
        NcSecondaryButton("注册新账号", { s.push(Screen.Register) }, Modifier.fillMaxWidth(0.7f))
        Spacer(Modifier.height(20.dp))
        NcCard(padding = 0.dp) {
            // These entries push screens that a guest can open without logging in.
            NcCell("轨迹示意图（示例）", "位置与地图", onClick = { s.push(Screen.DemoTrack) })
            NcDivider()
            NcCell("关于牛车车", "v1.0.15", onClick = { s.push(Screen.About) })
        }
        Spacer(Modifier.height(12.dp))
        // A manual check passes silent = false, unlike the cold-start check. init is called again
        // so this works even before the startup effect has run.
        NcCard(padding = 0.dp) { UpdateEntryRow("v1.0.15（16）", UpdateManager.state, { UpdateManager.init(ctx); UpdateManager.check(ctx, "user", 16, silent = false) }) }
    }
}
