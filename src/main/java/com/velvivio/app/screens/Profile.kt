/*
 * Renders the signed-in user's profile page as one scrolling column of cards: a header with
 * avatar, name, role, masked phone, verification status and three stats, then menu rows that each
 * push a Screen onto the app state's navigation. Data comes from two sources: the profile loaded
 * once from the repository, and the session held in LocalApp. Every displayed field prefers the
 * loaded profile and falls back to the session or a placeholder, so the page draws immediately and
 * fills in when the load finishes. Which cards appear depends on the current role string, compared
 * case-insensitively.
 */
package com.velvivio.app.screens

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velvivio.app.LocalApp
import com.velvivio.app.Screen
import com.velvivio.app.data.ProfileInfo
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcCell
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcDivider
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcStat
import com.velvivio.core.ui.NcText
import com.velvivio.core.update.UpdateEntryRow
import com.velvivio.core.update.UpdateManager

/**
 * The screen keeps no arguments; everything it shows is read from LocalApp, and the remembered
 * states survive recomposition but reset when the screen leaves composition.
 */
@Composable
fun ProfileScreen() {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the load succeeds, and stays null if it fails, so every read below must
    // handle null.
    val profile = remember { mutableStateOf<ProfileInfo?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Keyed on loggedIn, so the load reruns when the login status changes and is cancelled if the
    // screen leaves composition mid-request.
    LaunchedEffect(state.loggedIn) {
        if (!state.loggedIn) { loading.value = false; return@LaunchedEffect }
        // runCatching turns any exception from the repository into null rather than crashing the
        // screen, so a failed load simply leaves the session fallbacks on screen.
        profile.value = runCatching { state.repo.profile() }.getOrNull(); loading.value = false
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // weight(1f) gives the scrolling column all height left in the outer column; because
        // verticalScroll comes before padding, the page padding scrolls with the content instead
        // of staying fixed.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // 个人卡
            NcCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(56.dp).background(NcColors.bgSunken, RoundedCornerShape(NcRadius.pill)), contentAlignment = Alignment.Center) {
                        // orEmpty makes a missing profile and a missing avatar both take the
                        // initial-letter branch below.
                        val avatar = profile.value?.avatar.orEmpty()
                        // The image only replaces the initial once a non-blank avatar URL is
                        // known; Crop fills the 56dp circle without letterboxing.
                        if (avatar.isNotBlank()) AsyncImage(model = avatar, contentDescription = null, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(NcRadius.pill)).background(NcColors.bgSunken), contentScale = ContentScale.Crop)
                        else Text((profile.value?.nickname?.takeIf { it.isNotBlank() } ?: state.session.nickname).take(1).ifBlank { "牛" }, color = NcColors.accentInk, fontSize = NcText.xl, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank profile nickname counts as absent, so the session nickname is
                        // used; if that is blank too, the placeholder text is shown.
                        val display = profile.value?.nickname?.takeIf { it.isNotBlank() } ?: state.session.nickname.ifBlank { "未设置昵称" }
                        Text(display, color = NcColors.ink, fontSize = NcText.xl, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(Fmt.roleName(state.role), color = NcColors.accentInk, fontSize = NcText.xs)
                            Spacer(Modifier.width(8.dp))
                            // Same fallback rule as the name: a blank profile phone defers to the
                            // session phone before masking.
                            Text(Fmt.phoneMask(profile.value?.phone?.takeIf { it.isNotBlank() } ?: state.session.phone), color = NcColors.textTertiary, fontSize = NcText.xs)
                        }
                        Spacer(Modifier.height(6.dp))
                        // Comparing to true makes a null profile read as not verified.
                        val verified = profile.value?.verified == true
                        Text(if (verified) "已实名认证" else "未完成实名认证", color = if (verified) NcColors.accentInk else NcColors.textTertiary, fontSize = NcText.xs)
                    }
                    // Modifier order matters: the background is drawn first, clickable sits
                    // outside the padding, so the whole padded pill is tappable.
                    Text("编辑", modifier = Modifier.background(NcColors.bgSunken, RoundedCornerShape(NcRadius.pill)).clickable { state.push(Screen.ProfileEdit) }.padding(horizontal = 10.dp, vertical = 5.dp), color = NcColors.textSecondary, fontSize = NcText.sm)
                }
                Spacer(Modifier.height(14.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Before the profile loads, or if it fails, the stats show zero balance and
                    // zero orders rather than blanks.
                    NcStat(Fmt.money(profile.value?.balance ?: 0.0), "余额")
                    NcStat((profile.value?.totalOrders ?: 0).toString(), "累计订单")
                    // The rating is shown only when above zero, and the !! is reached only in that
                    // branch, where the profile is already known to be non-null; for example a
                    // rating of 4.25 prints as 4.3 and 0.0 prints as a dash.
                    NcStat(if ((profile.value?.rating ?: 0.0) > 0) "%.1f".format(profile.value!!.rating) else "—", "评分")
                }
            }
            // 需求方：发布运输需求
            if (state.role.equals("DEMANDER", true)) {
                // A single weighted child fills the row's full width, giving one wide tappable
                // tile for the publish screen.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f).background(NcColors.bgCard, RoundedCornerShape(NcRadius.xl)).clickable { state.push(Screen.Publish) }.padding(vertical = 18.dp),
                        contentAlignment = Alignment.Center) {
                        Text("＋ 发布运输需求", color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // 通用设置
            NcCard(elevation = 0.dp) {
                val isVerified = profile.value?.verified == true
                // The trailing true is passed positionally after the named arguments, so its
                // meaning comes from NcCell's parameter order.
                NcCell("实名与资质", if (isVerified) "已认证" else "去认证", leadingIcon = Icons.Filled.Person, onClick = { state.push(Screen.Verify) }, true)
                NcDivider()
                NcCell("我的车辆", leadingIcon = Icons.Filled.ShoppingCart, onClick = { state.push(Screen.Vehicles) })
                // 行程记录：仅司机可见
                if (state.role.equals("DRIVER", true)) {
                    NcDivider()
                    NcCell("行程记录", "历史承运", leadingIcon = Icons.Filled.List, onClick = { state.push(Screen.TripRecords) })
                }
                NcDivider()
                NcCell("收货地址", leadingIcon = Icons.Filled.List, onClick = { state.push(Screen.Addresses) })
                NcDivider()
                NcCell("我的优惠券", leadingIcon = Icons.Filled.Star, onClick = { state.push(Screen.Coupons) })
                NcDivider()
                NcCell("我的发票", leadingIcon = Icons.Filled.List, onClick = { state.push(Screen.Invoices) })
            }
            // 中介 => 工作台
            if (state.role.equals("INTERMEDIARY", true)) {
                // This card is built only for the intermediary role; other roles never see these
                // entries.
                NcCard(elevation = 0.dp) {
                    NcCell("中介工作台", "佣金 / 邀请", leadingIcon = Icons.Filled.Star, onClick = { state.push(Screen.Intermediary) })
                    NcDivider()
                    NcCell("邀请记录", leadingIcon = Icons.Filled.Person, onClick = { state.push(Screen.Invites) })
                    NcDivider()
                    NcCell("对账单", leadingIcon = Icons.Filled.List, onClick = { state.push(Screen.Statements) })
                    NcDivider()
                    NcCell("名下司机", leadingIcon = Icons.Filled.ShoppingCart, onClick = { state.push(Screen.SubUsers) })
                    NcDivider()
                    NcCell("佣金明细", leadingIcon = Icons.Filled.Star, onClick = { state.push(Screen.Commissions) })
                }
            }
            // 其他
            NcCard(elevation = 0.dp) {
                NcCell("牛价行情", leadingIcon = Icons.Filled.Star, onClick = { state.push(Screen.Market) })
                NcDivider()
                NcCell("平台公告", leadingIcon = Icons.Filled.Email, onClick = { state.push(Screen.Notices) })
                NcDivider()
                NcCell("帮助与反馈", leadingIcon = Icons.Filled.Info, onClick = { state.push(Screen.Feedback) })
                NcDivider()
                NcCell("设置", leadingIcon = Icons.Filled.Settings, onClick = { state.push(Screen.Settings) })
                NcDivider()
                NcCell("关于牛车车", "v1.0.15", leadingIcon = Icons.Filled.Info, onClick = { state.push(Screen.About) })
            }
            // 角色切换（仅司机↔需求方）
            if (state.role.equals("DRIVER", true) || state.role.equals("DEMANDER", true)) {
                // Only these two roles reach this block, so the target is always the other of the
                // pair: a driver is offered demander and a demander is offered driver.
                val target = if (state.role.equals("DRIVER", true)) "DEMANDER" else "DRIVER"
                val label = if (target == "DEMANDER") "切换为需求方（发布货源）" else "切换为司机（接单承运）"
                // The coroutine scope and context are handed down so the switch can run its async
                // work outside composition.
                NcCard(elevation = 0.dp) { ProfileScreenRoleItem(label, scope, state, target, ctx) }
            }
            // 检查更新
            NcCard(elevation = 0.dp) {
                // Reading UpdateManager.state here lets the entry row redraw whenever the update
                // status changes.
                val updateState = UpdateManager.state
                // init runs before check on every tap, so the manager is ready even if this is the
                // first use; the check is started with the fixed arguments shown.
                UpdateEntryRow("v1.0.15（16）", updateState, onCheck = { UpdateManager.init(ctx); UpdateManager.check(ctx, "user", 16, false) })
            }
            Spacer(Modifier.height(6.dp))
            // Fills the width so the centred footer text sits in the middle of the page.
            Text("牛车车 · 活牛运输调度平台", modifier = Modifier.fillMaxWidth(), color = NcColors.textDisabled, fontSize = NcText.xs, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
        }
    }
}
