/*
 * Shows a paged list of wallet transactions from s.repo.transactions, with pull-to-refresh, retry
 * on error and automatic loading of later pages. WalletScreen keeps the rows, the page number, the
 * total count and three loading flags as remembered Compose state, and hands all of these holders
 * to fetch, which updates them. A reset fetch reloads page 1 and replaces the list. A non-reset
 * fetch requests the page after the current one and appends its rows. TransactionRow draws each
 * JSON row, and the internal helpers read or fetch through whichever holders they are given.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.velvivio.core.ui.NcEmptyState
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcRefreshBox
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun WalletScreen() {
    // s supplies both the back navigation and the repository used by fetch.
    val s = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Holds the last page that loaded successfully; fetch asks for the page after it when
    // appending.
    val page = remember { mutableStateOf(1) }
    // The count reported with each page; the footer compares the number of loaded rows against it
    // to decide whether more pages exist.
    val total = remember { mutableStateOf(0) }
    // Starts true so the spinner shows until the first fetch finishes.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Keyed on Unit, so the initial reset fetch runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        fetch(list, loading, refreshing, error, page, loadingMore, s, total, ctx, true)
    }

    androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("收支明细", onBack = { s.pop() })
        // Loading is checked before error. A retry with an empty list therefore shows the spinner,
        // and fetch has already cleared the old error by then.
        when {
            loading.value -> NcLoading()
            // Retry and pull-to-refresh both start a reset fetch, which replaces the list with
            // page 1.
            error.value.isNotBlank() -> NcErrorState(error.value) {
                scope.launch { fetch(list, loading, refreshing, error, page, loadingMore, s, total, ctx, true) }
            }
            else -> NcRefreshBox(refreshing.value, {
                scope.launch { fetch(list, loading, refreshing, error, page, loadingMore, s, total, ctx, true) }
            }, modifier = Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (list.value.isEmpty()) {
                        item { NcEmptyState("暂无收支记录") }
                    } else {
                        item {
                            Text("累计 ${total.value} 笔", color = NcColors.textTertiary, fontSize = NcText.xs)
                        }
                        items(list.value) { txn -> TransactionRow(txn) }
                        item {
                            // The footer is composed only when the list scrolls near it, which
                            // starts the next page. Example: with total 45 and 20 rows loaded it
                            // shows "加载更多..." and fetches; once 45 rows are in, it shows "没有更多了".
                            if (list.value.size < total.value) {
                                LaunchedEffect(loadingMore) {
                                    // This guard keeps a second page request from starting while
                                    // one is already in flight.
                                    if (!loadingMore.value) fetch(list, loading, refreshing, error, page, loadingMore, s, total, ctx, false)
                                }
                                Text("加载更多...", color = if (loadingMore.value) NcColors.textDisabled else NcColors.textTertiary, modifier = Modifier.padding(8.dp))
                            } else Text("没有更多了", color = NcColors.textDisabled, modifier = Modifier.padding(8.dp))
                        }
                    }
                }
            }
        }
    }
}

/** The screen's fetch: force starts again from page 1, otherwise the next page is appended. */
internal suspend fun walletScreenFetch(list: MutableState<List<JsonObject>>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, error: MutableState<String>, page: MutableState<Int>, loadingMore: MutableState<Boolean>, s: UserAppState, total: MutableState<Int>, ctx: android.content.Context, force: Boolean) =
    fetch(list, loading, refreshing, error, page, loadingMore, s, total, ctx, force)

/**
 * Returns the rows currently held by the given holder; it keeps no state of its own.
 */
internal fun walletScreenList(list: MutableState<List<JsonObject>>): List<JsonObject> = list.value

/**
 * Returns the total currently held by the given holder.
 */
internal fun walletScreenTotal(total: MutableState<Int>): Int = total.value

/**
 * Returns whether the given holder marks a page request as running.
 */
internal fun walletScreenLoadingMore(loadingMore: MutableState<Boolean>): Boolean = loadingMore.value

/** Effect body for the list footer: asks for the next page through [walletLoadMore]. */
internal fun WalletLoadEffect(
    list: MutableState<List<JsonObject>>, total: MutableState<Int>, loadingMore: MutableState<Boolean>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, error: MutableState<String>, page: MutableState<Int>, state: UserAppState, context: android.content.Context,
): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { walletLoadMore(list, total, loadingMore, loading, refreshing, error, page, state, context) }

/**
 * reset chooses the spinner: loading when the list is empty, refreshing otherwise. It also clears
 * the error and moves the page back to 1 before the request.
 */
private suspend fun fetch(list: MutableState<List<JsonObject>>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, error: MutableState<String>, page: MutableState<Int>, loadingMore: MutableState<Boolean>, s: UserAppState, total: MutableState<Int>, ctx: android.content.Context, reset: Boolean) {
    if (reset) { if (list.value.isEmpty()) loading.value = true else refreshing.value = true; error.value = ""; page.value = 1 }
    else loadingMore.value = true
    // Whichever flag was raised, the finally block lowers all three, so neither success nor
    // failure leaves a spinner running.
    try {
        // Example: after pages 1 and 2 have loaded, page is 2, so an append requests 3. The page
        // is stored only after that request succeeds.
        val p = if (reset) 1 else page.value + 1
        val (rows, tot) = s.repo.transactions(p)
        total.value = tot
        if (reset) { list.value = rows; page.value = 1 } else { list.value = list.value + rows; page.value = p }
    } catch (e: Throwable) {
        // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
        // showing an error.
        if (e is CancellationException) throw e
        // A failed reset replaces the screen with the error state. A failed append only shows a
        // toast and keeps the rows already loaded.
        if (reset) error.value = e.message ?: "加载失败" else ctx.toast(e.message ?: "加载更多失败")
    } finally { loading.value = false; refreshing.value = false; loadingMore.value = false }
}

@Composable
internal fun TransactionRow(txn: JsonObject) {
    // Zero and positive amounts count as income, get a "+" prefix and the accent colour. Negative
    // amounts use the error colour.
    val amount = JsonX.d(txn, "amount")
    val isIncome = amount >= 0
    val type = JsonX.s(txn, "type")
    // The type is matched case-insensitively. Unknown types show their raw text, and a blank type
    // shows "收支".
    val label = when (type.uppercase()) {
        "RECHARGE" -> "充值"
        "WITHDRAW", "WITHDRAWAL" -> "提现"
        "SETTLEMENT", "INCOME", "ORDER_INCOME" -> "订单收入"
        "REFUND" -> "退款"
        "COMMISSION" -> "佣金"
        "FEE", "PLATFORM_FEE" -> "平台服务费"
        "ADJUST", "ADJUSTMENT" -> "平台调整"
        else -> type.ifBlank { "收支" }
    }
    androidx.compose.foundation.layout.Column(
        Modifier.fillMaxWidth().background(NcColors.bgCard, RoundedCornerShape(NcRadius.lg)).padding(NcSpace.xxl),
    ) {
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text(
                "${if (isIncome) "+" else ""}${Fmt.moneyPlain(amount)}",
                color = if (isIncome) NcColors.accentInk else NcColors.error,
                fontSize = NcText.lg, fontWeight = FontWeight.SemiBold
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Top) {
            val order = JsonX.s(txn, "orderNo").takeIf { it.isNotBlank() }
            val remark = JsonX.s(txn, "remark").takeIf { it.isNotBlank() }
            // Example: orderNo "A1" with remark "x" gives "订单 A1 · x". Either part alone shows by
            // itself, and when both are blank "—" is shown.
            val subtitleParts = listOfNotNull(order?.let { "订单 $it" }, remark)
            val subtitle = subtitleParts.joinToString(" · ").ifBlank { "—" }
            Text(
                subtitle,
                color = NcColors.textTertiary, fontSize = NcText.xs, modifier = Modifier.weight(1f)
            )
            // The date is read through JsonX.l with the two key names createdAt and createTime.
            Text(Fmt.date(JsonX.l(txn, "createdAt", "createTime")), color = NcColors.textTertiary, fontSize = NcText.xs)
        }
        // The balance line appears only for a positive balanceAfter, so zero or negative values
        // hide it.
        val bal = JsonX.d(txn, "balanceAfter")
        if (bal > 0) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(2.dp))
            Text("余额 ${Fmt.money(bal)}", color = NcColors.textDisabled, fontSize = NcText.xs)
        }
    }
}
