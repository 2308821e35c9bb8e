/*
 * Suspend body that asks tripRecordsScreenFetch for more records with reset = false, over the same
 * list, paging, flag and total holders the screen shares. It returns at once while the loadingMore
 * flag reads true, so a relaunch caused by a key change does not start a second fetch on top of
 * the first.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem
import kotlinx.coroutines.CoroutineScope

/** 条数/总数变化后触发加载更多的协程体。 */
internal class TripRecordsLoadMoreFetch(
    private val loadingMore: MutableState<Boolean>,
    private val list: MutableState<List<OrderItem>>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val page: MutableState<Int>,
    private val state: UserAppState,
    private val total: MutableState<Int>,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (tripRecordsLoadingMore(loadingMore)) return
        // The refresh and reload bodies make this same call with reset = true.
        tripRecordsScreenFetch(
            list,
            loading,
            refreshing,
            error,
            page,
            loadingMore,
            state,
            total,
            context,
            reset = false,
        )
    }
}
