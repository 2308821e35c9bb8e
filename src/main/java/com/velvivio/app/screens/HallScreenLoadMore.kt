/*
 * Asks for the next page of hall results. It passes the shared list, paging and flag states to
 * hallScreenFetch with reset = false, and does so only when every check in the guard passes;
 * otherwise it returns without doing anything.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem

// 滚动到底再加载一页
suspend fun hallScreenLoadMore(
    shouldLoadMore: State<Boolean>,
    list: MutableState<List<DemandItem>>,
    total: MutableState<Int>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String>,
    page: MutableState<Int>,
    state: UserAppState,
    keyword: MutableState<String>,
    vehicle: MutableState<String>,
    context: Context,
) {
    // All four checks must hold: more is wanted, fewer items are held than total (20 of 45 goes
    // on, 45 of 45 stops), and neither loading nor loadingMore is set.
    if (shouldLoadMore.value && list.value.size < total.value && !loading.value && !loadingMore.value) {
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
            reset = false
        )
    }
}
