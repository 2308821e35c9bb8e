package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem

/**
 * Makes the same call as refetchFirstPage, hallScreenFetch with reset = true, but editing one does not
 * change the other.
 */
internal suspend fun refetchFirstPageFromEmpty(
    list: MutableState<List<DemandItem>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String>,
    page: MutableState<Int>,
    loadingMore: MutableState<Boolean>,
    state: UserAppState,
    keyword: MutableState<String>,
    vehicle: MutableState<String>,
    total: MutableState<Int>,
    context: Context,
) = hallScreenFetch(list, loading, refreshing, error, page, loadingMore, state, keyword, vehicle, total, context, reset = true)
