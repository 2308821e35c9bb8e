/*
 * Starts a forced reload of the wallet list by passing the shared states straight to
 * walletScreenFetch.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

/**
 * The bare true is the force argument, and the call completes only when the fetch does.
 */
suspend fun walletRefreshFirst(
    list: MutableState<List<JsonObject>>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, error: MutableState<String>, page: MutableState<Int>, loadingMore: MutableState<Boolean>, state: UserAppState, total: MutableState<Int>, context: Context,
) = walletScreenFetch(list, loading, refreshing, error, page, loadingMore, state, total, context, true)
