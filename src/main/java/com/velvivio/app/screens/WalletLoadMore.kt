/*
 * Decides whether a next-page fetch is worth starting. It reads the list size, total and
 * loading-more flag through the walletScreen accessors before delegating to walletScreenFetch.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

// Fetches the next page only while items remain and no page load is running.
suspend fun walletLoadMore(
    list: MutableState<List<JsonObject>>, total: MutableState<Int>, loadingMore: MutableState<Boolean>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, error: MutableState<String>, page: MutableState<Int>, state: UserAppState, context: Context,
) {
    // Example: 20 of 45 loaded passes the check; 45 of 45, or loadingMore set, fetches nothing.
    if (walletScreenList(list).size < walletScreenTotal(total) && !walletScreenLoadingMore(loadingMore)) {
        // force is false here, unlike the retry and refresh paths.
        walletScreenFetch(list, loading, refreshing, error, page, loadingMore, state, total, context, force = false)
    }
}
