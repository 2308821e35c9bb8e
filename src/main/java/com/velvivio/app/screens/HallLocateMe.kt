/*
 * Without location permission it returns at once and leaves whatever value the state already
 * holds.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.core.geo.Geo
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.geo.locateOnce

// 有定位权限时定位一次，结果写入 state；定位失败时写入 null。
internal suspend fun hallLocateMe(context: Context, state: MutableState<GeoPoint?>) {
    if (!Geo.hasLocationPermission(context)) return
    state.value = runCatching { locateOnce(context) }.getOrNull()
}
