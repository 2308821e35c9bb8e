/*
 * Builds a lazy-list item that shows an empty-state message with a refresh action. Its retry
 * handler launches walletScreenFetch on the given scope with force set to true, passing along the
 * shared list, paging, loading and error states.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.NcEmpty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun walletEmptyItem(
    scope: CoroutineScope, state: UserAppState, context: Context,
    list: MutableState<List<JsonObject>>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, error: MutableState<String>, page: MutableState<Int>, loadingMore: MutableState<Boolean>, total: MutableState<Int>,
): @Composable LazyItemScope.() -> Unit = {
    val onRetry = remember(scope, state, context) {
        {
            // The fetch runs in a new coroutine, so tapping the action returns at once without
            // waiting for the result.
            scope.launch {
                walletScreenFetch(
                    list, loading, refreshing, error, page, loadingMore,
                    state, total, context, force = true,
                )
            }
            // Ending with Unit gives the lambda the type () -> Unit rather than returning the
            // launched Job.
            Unit
        }
    }
    NcEmpty(message = "还没有收支记录", actionLabel = "刷新", onAction = onRetry)
}
