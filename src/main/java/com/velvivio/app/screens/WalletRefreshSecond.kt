/*
 * Starts a forced reload of the wallet list by handing the shared states to walletScreenFetch.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

/**
 * Same body as walletRefreshFirst: force is true and the suspend call ends when the fetch ends.
 */
suspend fun walletRefreshSecond(
    list: MutableState<List<JsonObject>>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, error: MutableState<String>, page: MutableState<Int>, loadingMore: MutableState<Boolean>, state: UserAppState, total: MutableState<Int>, context: Context,
) = walletScreenFetch(list, loading, refreshing, error, page, loadingMore, state, total, context, true)
