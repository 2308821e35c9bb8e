package com.velvivio.app.screens

import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem

/** 重新拉取详情。 */
suspend fun reloadDemandDetail(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    state: UserAppState,
    id: Long,
    demand: androidx.compose.runtime.MutableState<DemandItem?>,
) { loadDemandDetail(loading, error, state, id, demand) }
