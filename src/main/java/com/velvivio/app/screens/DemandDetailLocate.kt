/*
 * Fetches the demand detail only when no seed item was passed in, then asks for one device
 * location and publishes it to me.
 */
package com.velvivio.app.screens

import android.content.Context

import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.geo.locateOnce

/** 定位自己 + 尝试补拉详情。 */
suspend fun locateDemandDetail(
    seed: DemandItem?, loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>, state: UserAppState,
    id: Long, demand: androidx.compose.runtime.MutableState<DemandItem?>,
    context: Context, me: androidx.compose.runtime.MutableState<GeoPoint?>,
) {
    if (seed == null) loadDemandDetail(loading, error, state, id, demand)
    // Any exception from locating leaves me as null instead of propagating; this runs only after
    // the detail load has finished.
    me.value = runCatching { locateOnce(context) }.getOrNull()
}
