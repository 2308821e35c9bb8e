/*
 * Suspend body that runs tripRecordsScreenFetch with reset = true over the shared holders. Unlike
 * the load-more body, it does not check loadingMore first. Its code matches TripRecordsReloadFetch
 * exactly, so only the class chosen tells the two apart.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem
import kotlinx.coroutines.CoroutineScope

/** 以 reset = true 重新拉取记录的协程。 */
internal class TripRecordsRefreshFetch(
    private val list: MutableState<List<OrderItem>>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val page: MutableState<Int>,
    private val loadingMore: MutableState<Boolean>,
    private val state: UserAppState,
    private val total: MutableState<Int>,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused; the caller's coroutine stays suspended until the fetch
        // returns.
        tripRecordsScreenFetch(list, loading, refreshing, error, page, loadingMore, state, total, context, reset = true)
    }
}
