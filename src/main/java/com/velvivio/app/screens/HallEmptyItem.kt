/*
 * Shows the hall list's empty placeholder, whose tap reloads the first page. It hands every state
 * holder the caller passed to hallScreenFetch with reset = true, inside a coroutine of the given
 * scope.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.core.ui.NcEmpty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.HallEmptyItem(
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
    // The lambda is keyed on scope, state and context only, so it stays the same across
    // recompositions. The MutableState holders are not keys, so if a holder object is replaced,
    // the lambda keeps the first one.
    val onRefresh: () -> Unit = remember(scope, state, context) {
        {
            scope.launch {
                hallScreenFetch(
                    list, loading, refreshing, error, page, loadingMore, state, keyword, vehicle, total, context,
                    reset = true,
                )
            }
        }
    }
    NcEmpty(title = "暂无符合条件的货源", hint = "刷新", onClick = onRefresh)
}
