/*
 * Draws a tappable "搜索" label. Each tap launches hallScreenFetch with reset = true in the given
 * scope, passing along the screen's keyword, vehicle, paging and flag states. The label reads none
 * of these states itself.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 搜索标签
@Composable
fun HallScreenSearchLabel(
    scope: CoroutineScope,
    state: UserAppState,
    context: Context,
    list: MutableState<List<DemandItem>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String>,
    page: MutableState<Int>,
    loadingMore: MutableState<Boolean>,
    keyword: MutableState<String>,
    vehicle: MutableState<String>,
    total: MutableState<Int>,
) {
    // Because clickable comes before padding in the chain, the 10.dp end padding is part of the
    // tappable area.
    Text(
        "搜索",
        modifier = Modifier
            .clickable {
                // The click callback cannot suspend, so the fetch is launched in the caller's
                // scope and lasts only while that scope is active.
                scope.launch {
                    // This passes reset = true, as the initial fetch and reload do, so a search is
                    // requested like a fresh load with the current keyword and vehicle.
                    hallScreenFetch(
                        list = list,
                        loading = loading,
                        refreshing = refreshing,
                        error = error,
                        page = page,
                        loadingMore = loadingMore,
                        state = state,
                        keyword = keyword,
                        vehicle = vehicle,
                        total = total,
                        context = context,
                        reset = true
                    )
                }
            }
            .padding(end = 10.dp),
        color = NcColors.accentInk,
        fontSize = NcText.sm
    )
}
