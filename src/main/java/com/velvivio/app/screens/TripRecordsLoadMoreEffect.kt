/*
 * Renders the footer of the trip records list and starts a load-more fetch whenever the loaded
 * count or the total changes. It draws NcFootLoading from the loadingMore flag, reads the list
 * size and the total, and hands every shared MutableState holder to a TripRecordsLoadMoreFetch
 * that LaunchedEffect runs as its block. When the fetch writes a new list or total into those
 * holders, the keys change and the effect runs again.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.NcFootLoading

/** 底部 loading 指示 + 触发 loadMore [androidx.compose.runtime.LaunchedEffect]。 */
internal class TripRecordsLoadMoreEffect(
    private val state: UserAppState,
    private val context: Context,
    private val loadingMore: MutableState<Boolean>,
    private val list: MutableState<List<OrderItem>>,
    private val total: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val page: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope
    ) {
        NcFootLoading(tripRecordsLoadingMore(loadingMore), false)
        val listSize = tripRecordsList(list).size
        val totalCount = tripRecordsTotal(total)
        // Kept across recompositions and rebuilt only when state or context change, so the holders
        // it captures are the ones passed at creation.
        val loadMore = remember(state, context) {
            TripRecordsLoadMoreFetch(
                loadingMore,
                list,
                loading,
                refreshing,
                error,
                page,
                state,
                total,
                context,
            )
        }
        // loadMore fills the block parameter. The effect starts on first composition, and it is
        // cancelled and relaunched whenever listSize or totalCount differ from the previous
        // composition.
        LaunchedEffect(listSize, totalCount, loadMore)
    }
}
