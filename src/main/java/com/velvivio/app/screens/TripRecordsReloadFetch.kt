/*
 * Suspend body that reruns tripRecordsScreenFetch from the start with reset = true, writing into
 * the same list, flag, page and total holders. It skips the loadingMore guard that the load-more
 * body applies, and its body is identical to TripRecordsRefreshFetch.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem
import kotlinx.coroutines.CoroutineScope

/** 以 reset = true 重新加载记录的协程。 */
internal class TripRecordsReloadFetch(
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
        // The scope argument is ignored, and nothing here catches a failure thrown by the fetch.
        tripRecordsScreenFetch(list, loading, refreshing, error, page, loadingMore, state, total, context, reset = true)
    }
}
