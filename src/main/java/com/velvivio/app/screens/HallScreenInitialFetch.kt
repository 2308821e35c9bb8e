package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem

// 首次加载
suspend fun hallScreenInitialFetch(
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
) = hallScreenFetch(
    list = list,
    loading = loading,
    refreshing = refreshing,
    error = error,
    page = page,
    loadingMore = loadingMore,
    state = state,
    keyword = keyword,
    vehicle = vehicle,
    total = total,
    context = context,
    reset = true
)
