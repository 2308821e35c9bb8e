/*
 * Lists hall demands page by page, filtered by a keyword and a vehicle type, with an optional
 * distance from the device location. All list state sits in remembered holders shared with suspend
 * helpers; hallScreenFetch is the routine that either replaces the list with page 1 or appends the
 * next page. A derived flag watches the LazyColumn's last visible row, and an effect keyed on it
 * and on the list size asks for more. Filter changes and pull-to-refresh go back to page 1.
 * demandDistanceKm reads the pickup coordinates from each item's raw JSON.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.core.geo.Geo
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcRefreshBox
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

/** 司机货源大厅：关键字搜索、车型筛选、分页、按我的位置显示装车地距离 */
@Composable
fun HallScreen() {
    val state = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<DemandItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Holds the number of the last page that loaded successfully.
    val page = remember { mutableStateOf(1) }
    val loadingMore = remember { mutableStateOf(false) }
    val keyword = remember { mutableStateOf("") }
    val vehicle = remember { mutableStateOf("全部") }
    // Server-side count, compared with the list size to choose the footer text.
    val total = remember { mutableStateOf(0) }
    val me = remember { mutableStateOf<GeoPoint?>(null) }
    val listState = rememberLazyListState()
    val shouldLoadMore = remember {
        // Counts the header and footer rows too: with 22 rows, a last visible index of 20
        // satisfies 20 >= 20. Before any layout both numbers are 0, so the flag is true.
        derivedStateOf { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 2 }
    }

    // Runs once when first composed. Location is asked for only after the first fetch returns,
    // because both calls run in sequence in one coroutine.
    LaunchedEffect(Unit) {
        hallScreenInitialFetch(list, loading, refreshing, error, page, loadingMore, state, keyword, vehicle, total, context)
        hallLocateMe(context, me)
    }
    // Keying on the list size reruns the check after each append even if the flag stays true, so a
    // short page that still fits on screen leads to another check.
    LaunchedEffect(shouldLoadMore.value, list.value.size) {
        hallScreenLoadMore(shouldLoadMore, list, total, loading, loadingMore, refreshing, error, page, state, keyword, vehicle, context)
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("货源大厅")
        Column(Modifier.fillMaxWidth().background(NcColors.bgCard).padding(horizontal = NcSpace.page, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    NcField("关键字", keyword.value, {
                        // Typing only updates the keyword; only clearing it refetches here. Other
                        // searches go through HallScreenSearchLabel, which gets the same holders.
                        keyword.value = it
                        // 清空关键字即回到全部货源
                        if (it.isEmpty()) scope.launch { refetchFirstPageFromEmpty(list, loading, refreshing, error, page, loadingMore, state, keyword, vehicle, total, context) }
                    }, placeholder = "地区 / 品种")
                }
                HallScreenSearchLabel(scope, state, context, list, loading, refreshing, error, page, loadingMore, keyword, vehicle, total)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // "全部" matches the initial vehicle value, so it is highlighted at start.
                for (t in listOf("全部", "栏板车", "箱式货车", "低平板车", "高栏车")) {
                    Box(
                        Modifier.background(if (vehicle.value == t) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.pill))
                            .clickable {
                                // Set before launching so the refetch reads the new vehicle from
                                // the holder.
                                vehicle.value = t
                                scope.launch { refetchFirstPage(list, loading, refreshing, error, page, loadingMore, state, keyword, vehicle, total, context) }
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) { Text(t, color = if (vehicle.value == t) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.xs) }
                }
            }
            // The label only reflects whether a point is held; tapping launches locateMe again
            // even when one already is.
            Text(
                if (me.value == null) "定位我的位置，显示装车地距离" else "已定位 · 按装车地距离参考",
                color = NcColors.accentInk, fontSize = NcText.xs,
                modifier = Modifier.clickable { scope.launch { locateMe(context, me) } }.padding(vertical = 6.dp),
            )
        }
        when {
            // Full-screen loading and error replace the list; otherwise the list sits inside the
            // refresh box.
            loading.value -> NcLoading()
            error.value.isNotBlank() -> NcErrorState(error.value) {
                scope.launch { hallScreenReload(list, loading, refreshing, error, page, loadingMore, state, keyword, vehicle, total, context) }
            }
            else -> NcRefreshBox(refreshing.value, {
                scope.launch { hallScreenReload(list, loading, refreshing, error, page, loadingMore, state, keyword, vehicle, total, context) }
            }, Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (list.value.isEmpty()) {
                        // The empty view stays inside the LazyColumn and refresh box, so
                        // pull-to-refresh still works with no rows.
                        item { HallEmptyItem(scope, state, context, list, loading, refreshing, error, page, loadingMore, keyword, vehicle, total) }
                    } else {
                        // The header takes index 0, which shifts every card by one in the
                        // load-more calculation.
                        item { Text("共 ${total.value} 条货源", color = NcColors.textTertiary, fontSize = NcText.xs) }
                        // Keys must be unique across all loaded pages, because LazyColumn rejects
                        // duplicate keys. Distances are recomputed whenever me changes.
                        items(list.value, key = { it.id }) { d -> DemandCard(d, demandDistanceKm(me.value, d), DemandDetailAction(state, d)) }
                        item {
                            // With 20 of 57 loaded it shows "加载中…"; once size reaches total it
                            // shows "没有更多了".
                            Text(
                                if (list.value.size < total.value) "加载中…" else "没有更多了",
                                color = NcColors.textDisabled, fontSize = NcText.xs,
                                modifier = Modifier.fillMaxWidth().padding(8.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 装车地到我的直线距离（km）；任一方无坐标（0,0）时为 null */
internal fun demandDistanceKm(me: GeoPoint?, d: DemandItem): Double? {
    val lat = JsonX.d(d.raw, "fromLat"); val lng = JsonX.d(d.raw, "fromLng")
    // Only both being exactly zero counts as missing; latitude 0 with a nonzero longitude still
    // gets a distance.
    if (me == null || (lat == 0.0 && lng == 0.0)) return null
    return Geo.distanceKm(me, GeoPoint(lat, lng))
}

/** 拉取大厅一页：reset 时从第 1 页重来，否则追加下一页 */
suspend fun hallScreenFetch(
    list: MutableState<List<DemandItem>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String>,
    page: MutableState<Int>,
    loadingMore: MutableState<Boolean>,
    state: UserAppState,
    keyword: MutableState<String>,
    vehicle: MutableState<String>,
    total: MutableState<Int>,
    context: Context,
    reset: Boolean,
) {
    // A reset shows the full-screen spinner only when nothing is listed yet; otherwise the
    // pull-to-refresh indicator keeps the old rows visible.
    if (reset) { if (list.value.isEmpty()) loading.value = true else refreshing.value = true; error.value = ""; page.value = 1 }
    else loadingMore.value = true
    try {
        // From page 3 a load-more requests page 4.
        val p = if (reset) 1 else page.value + 1
        val (rows, tot) = state.repo.hall(p, keyword.value, vehicle.value)
        // Total is refreshed on every successful fetch, so the footer follows the server's latest
        // count.
        total.value = tot
        // The page advances only on success, so a failed load-more requests the same page next
        // time. The finally block clears all three progress flags after either outcome.
        if (reset) { list.value = rows; page.value = 1 } else { list.value = list.value + rows; page.value = p }
    } catch (e: Throwable) {
        // A failed first page shows the error state; a failed next page only toasts.
        if (reset) error.value = e.message ?: "加载失败" else context.toast(e.message ?: "加载更多失败")
    } finally { loading.value = false; refreshing.value = false; loadingMore.value = false }
}
