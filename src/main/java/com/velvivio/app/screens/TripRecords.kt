/*
 * Shows a paged list of trip orders with four status tabs, a running total and a load-more button.
 * All screen state lives in remembered MutableState holders that TripRecordsScreen hands to fetch,
 * which writes the loaded rows, total, page number and the three busy flags back into them. A
 * launched effect does the first load, while the error retry, pull-to-refresh and load-more button
 * call fetch again. Tabs only filter rows already in memory, so switching tabs never starts a
 * request. TripRow draws one order as a card.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.background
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
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcButton
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRefreshBox
import com.velvivio.core.ui.NcStatusTag
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

@Composable
fun TripRecordsScreen() {
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // list holds every page loaded so far, in load order, and page is the last page number merged
    // into it.
    val list = remember { mutableStateOf(listOf<OrderItem>()) }
    val page = remember { mutableStateOf(1) }
    val total = remember { mutableStateOf(0) }
    // Starts true so the first frame shows the spinner before the launched fetch has run.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // An empty string means no error; the when below shows the error view for any non-blank text.
    val error = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf(0) }

    // 按当前 tab 在已加载数据上本地筛选
    val filtered = list.value.filter {
        // Tab indexes follow the label order in the row below: 0 shows all, 1 in-progress
        // statuses, 2 finished or settled ones, 3 any status starting with "CANCEL". A status in
        // none of these lists only appears under tab 0.
        when (tab.value) {
            1 -> it.status in listOf("PENDING", "ACCEPTED", "GRABBED", "TRANSPORTING", "LOADING", "LOADED", "ARRIVED_START", "ARRIVED_END", "UNLOADING")
            2 -> it.status in listOf("COMPLETED", "PENDING_SETTLEMENT", "SETTLED", "UNLOADED")
            3 -> it.status.startsWith("CANCEL")
            else -> true
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { fetch(list, loading, refreshing, error, page, loadingMore, app, total, ctx, refresh = true) }
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("行程记录") { app.pop() }
        Row(Modifier.fillMaxWidth().background(NcColors.bgCard).padding(horizontal = NcSpace.page, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("全部","进行中","已完成","已取消").forEachIndexed { i, label ->
                Box(Modifier.background(if (tab.value == i) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.pill)).clickable { tab.value = i }.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Text(label, color = if (tab.value == i) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.xs)
                }
            }
        }
        when {
            // Branch order matters: loading wins over error, and the list shows only when neither
            // is set.
            loading.value -> NcLoading()
            error.value.isNotBlank() -> NcErrorState(error.value) { scope.launch { fetch(list, loading, refreshing, error, page, loadingMore, app, total, ctx, refresh = true) } }
            else -> NcRefreshBox(refreshing.value, { scope.launch { fetch(list, loading, refreshing, error, page, loadingMore, app, total, ctx, refresh = true) } }, Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { Column {
                        Text("累计 ${total.value} 笔行程", fontSize = NcText.base, fontWeight = FontWeight.SemiBold, color = NcColors.ink)
                    } }
                    // The check uses the filtered rows, so a tab with no matches shows the
                    // placeholder even when other loaded pages hold orders.
                    if (filtered.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) { Text("暂无记录", color = NcColors.textTertiary, fontSize = NcText.sm) } }
                    else items(filtered.size) { i ->
                        val o = filtered[i]
                        TripRow(o, TripRecordsOpenOrder(app, o))
                    }
                    // Compares the unfiltered count with the server total, so the row shows on
                    // every tab; with total 25 and 20 loaded it shows, and it hides once all 25
                    // are in.
                    if (list.value.size < total.value) item {
                        val moreScope = rememberCoroutineScope()
                        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                            // While loadingMore is set, the text replaces the button, so it can't
                            // be tapped again until fetch clears the flag.
                            if (loadingMore.value) Text("加载中…", color = NcColors.textTertiary, fontSize = NcText.xs)
                            else NcButton("加载更多", onClick = { moreScope.launch {
                                    fetch(list, loading, refreshing, error, page, loadingMore, app, total, ctx, refresh = false)
                                }
                                        }, full = false)
                        }
                    }
                }
            }
        }
    }
}

/** The screen's fetch: reset starts again from page 1, otherwise the next page is appended. */
internal suspend fun tripRecordsScreenFetch(
    list: MutableState<List<OrderItem>>, loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>, error: MutableState<String>,
    page: MutableState<Int>, loadingMore: MutableState<Boolean>,
    app: UserAppState, total: MutableState<Int>, ctx: android.content.Context,
    reset: Boolean,
) = fetch(list, loading, refreshing, error, page, loadingMore, app, total, ctx, refresh = reset)

/**
 * These accessors read the current state values for callers outside the composable.
 */
internal fun tripRecordsList(list: MutableState<List<OrderItem>>): List<OrderItem> = list.value

internal fun tripRecordsTotal(total: MutableState<Int>): Int = total.value

internal fun tripRecordsLoadingMore(loadingMore: MutableState<Boolean>): Boolean = loadingMore.value

/**
 * Refresh mode asks for page 1 and replaces the list; otherwise it asks for the page after
 * page.value and appends. page only moves after a successful response, so a failed load-more asks
 * for the same page next time.
 */
private suspend fun fetch(
    list: MutableState<List<OrderItem>>, loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>, error: MutableState<String>,
    page: MutableState<Int>, loadingMore: MutableState<Boolean>,
    app: UserAppState, total: MutableState<Int>, ctx: android.content.Context,
    refresh: Boolean,
) {
    // A first load with an empty list gets the full-screen spinner, while a later refresh keeps
    // rows visible behind the refresh indicator; only refresh clears the error and resets page.
    if (refresh) { if (list.value.isEmpty()) loading.value = true else refreshing.value = true
        error.value = ""; page.value = 1 } else loadingMore.value = true
    // With page 2 loaded, load-more requests page 3 and, on success, sets page to 3.
    runCatching { val targetPage = if (refresh) 1 else page.value + 1
        val (more, totalCount) = app.repo.tripRecords(targetPage)
        // Each successful response overwrites the total, which drives the load-more check.
        total.value = totalCount
        if (refresh) { list.value = more; page.value = 1 } else { list.value = list.value + more; page.value = targetPage } }
        .onFailure { if (refresh) error.value = it.message ?: "加载失败" else toast(ctx, it.message ?: "加载更多失败") }
    // runCatching holds the failure, so all three flags are cleared after success and failure
    // alike.
    loading.value = false; refreshing.value = false; loadingMore.value = false
}

@Composable internal fun TripRow(o: OrderItem, onClick: () -> Unit) {
    NcCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank order number falls back to the id.
            Text(if (o.orderNo.isBlank()) "订单 #${o.id}" else o.orderNo, fontSize = NcText.sm, color = NcColors.textTertiary, modifier = Modifier.weight(1f))
            NcStatusTag(status = o.status)
        }
        Spacer(Modifier.height(6.dp))
        // Each end shows the city, or the full address when the city is blank.
        Text("${o.fromCity.ifBlank { o.fromAddress }} → ${o.toCity.ifBlank { o.toAddress }}", fontSize = NcText.base, color = NcColors.ink, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Fmt.shortDate(o.createdAt), fontSize = NcText.xs, color = NcColors.textTertiary, modifier = Modifier.weight(1f))
            Text(Fmt.money(o.price), fontSize = NcText.base, color = NcColors.ink, fontWeight = FontWeight.SemiBold)
        }
    }
}
