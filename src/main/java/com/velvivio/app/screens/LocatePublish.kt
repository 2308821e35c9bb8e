/*
 * Records one location fix as the loading coordinates, shows a toast with either the result or the
 * failure, then clears the locating text.
 */
package com.velvivio.app.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.geo.locateOnce
import com.velvivio.core.ui.toast

/**
 * 单次定位设置装车坐标，失败则提示。
 */
internal suspend fun locatePublishFrom(
    context: Context,
    fromLat: MutableState<Double>,
    fromLng: MutableState<Double>,
    locating: MutableState<String>,
) {
    val p = runCatching { locateOnce(context) }.getOrNull()
    if (p == null) {
        toast(context, "定位失败：请检查定位权限与系统定位开关")
    } else {
        fromLat.value = p.lat
        fromLng.value = p.lng
        toast(context, "已记录装车坐标 ${p.text()}")
    }
    // Reset on both branches, whereas the coordinates keep their old values when the fix fails.
    locating.value = ""
}
