/*
 * Shows two coupon lists, claimable and owned, behind a pair of tab chips on one screen. Every
 * piece of state is a MutableState created in CouponScreen and passed by reference to loadCoupons,
 * the card content and the claim action, so any of them can change what the screen shows.
 * loadCoupons fetches both lists in one pass and toggles the shared loading flag around the
 * requests. The tab index picks which list is drawn and how each card ends: a claim button on tab
 * 0, a status tag otherwise.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.TagTone
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope

// 优惠券：可领取 / 我的券
@Composable
fun CouponScreen() {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 0 = 可领取, 1 = 我的券; a successful claim switches to 1 (CouponClaimAction).
    val tab = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val mine = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val available = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Runs once when the screen enters composition. Both lists are fetched here, so switching tabs
    // later sends no request.
    LaunchedEffect(Unit) { loadCoupons(loading, state, mine, available, ctx) }
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("我的优惠券", onBack = { state.pop() })
        Row(Modifier.padding(horizontal = NcSpace.page, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("可领取", "我的券").forEachIndexed { i, l ->
                Box(
                    Modifier.background(if (tab.value == i) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.pill))
                        .clickable { tab.value = i }.padding(horizontal = 14.dp, vertical = 7.dp)
                ) { Text(l, color = if (tab.value == i) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.sm) }
            }
        }
        // Switching tabs only changes which already-loaded list is read. For example, tab 1 reads
        // mine.value.
        val items = if (tab.value == 0) available.value else mine.value
        when {
            // Loading is checked first, and it starts true, so the empty message cannot show
            // before the first load finishes. Any later reload also replaces the list with the
            // spinner.
            loading.value -> NcLoading()
            items.isEmpty() -> NcEmpty(if (tab.value == 0) "暂无可领取的优惠券" else "还没有优惠券")
            else -> LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // CouponItemContent receives all the shared states. Its result is then invoked
                // with the lazy item scope and the row index.
                items(items.size) { i -> CouponItemContent(items, scope, state, ctx, tab, loading, mine, available)(this, i) }
            }
        }
    }
}

/** Loads both lists; a failure is toasted and leaves the lists as they were. */
internal suspend fun loadCoupons(
    loading: MutableState<Boolean>,
    state: UserAppState,
    mine: MutableState<List<JsonObject>>,
    available: MutableState<List<JsonObject>>,
    context: Context,
) {
    loading.value = true
    // Mine is written before availableCoupons is requested. A failure in that second call leaves
    // mine updated and available unchanged.
    runCatching {
        mine.value = state.repo.coupons()
        available.value = state.repo.availableCoupons()
    }.onFailure { toast(context, it.message ?: "加载失败") }
    // Reached after success and after failure, so the spinner always clears.
    loading.value = false
}

/** One coupon: amount, name, threshold and expiry; a claim button on 可领取, the status on 我的券. */
@Composable
internal fun ColumnScope.couponCardContent(
    c: JsonObject,
    scope: CoroutineScope,
    state: UserAppState,
    context: Context,
    tab: MutableState<Int>,
    loading: MutableState<Boolean>,
    mine: MutableState<List<JsonObject>>,
    available: MutableState<List<JsonObject>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(Fmt.money(JsonX.d(c, "amount", "discount")), color = NcColors.error, fontSize = NcText.xl, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(JsonX.s(c, "name", "title").ifBlank { "优惠券" }, color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium)
            val min = JsonX.d(c, "minAmount", "threshold")
            // A threshold of 0 or less shows the no-threshold label. A threshold of 50 shows the
            // minimum-spend text with the moneyPlain form of 50.
            Text(if (min > 0) "满 ${Fmt.moneyPlain(min)} 可用" else "无门槛", color = NcColors.textTertiary, fontSize = NcText.xs)
            val end = JsonX.l(c, "expireAt", "expireTime", "endTime")
            // The expiry line is drawn only for a positive timestamp.
            if (end > 0) Text("有效期至 ${Fmt.date(end)}", color = NcColors.textTertiary, fontSize = NcText.xs)
        }
        // The same card is shared by both tabs, and this branch decides between the claim button
        // and the status tag.
        if (tab.value == 0) {
            NcSecondaryButton("领取", CouponClaimAction(c, scope, state, context, tab, loading, mine, available), Modifier.width(72.dp), height = 32.dp)
        } else {
            // Uppercasing makes the match case-insensitive. Any other status, blank included, is
            // shown as unused.
            val status = when (JsonX.s(c, "status").uppercase()) {
                "USED" -> "已使用"
                "EXPIRED" -> "已过期"
                else -> "未使用"
            }
            // Only unused coupons get the Emphasis tone. Used and expired coupons are shown as
            // Neutral.
            NcTag(status, if (status == "未使用") TagTone.Emphasis else TagTone.Neutral)
        }
    }
}
