/*
 * Fetches one location fix into shared state, showing a toast on failure.
 */
package com.velvivio.app.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.geo.locateOnce
import com.velvivio.core.ui.toast

/**
 * 单次定位我的位置，失败则提示。
 */
internal suspend fun locateMeV2(
    context: Context,
    me: MutableState<GeoPoint?>,
) {
    val p = runCatching { locateOnce(context) }.getOrNull()
    // Assigned before the check, so a failed fix clears any earlier position to null.
    me.value = p
    if (p == null) toast(context, "定位失败：请确认系统定位已开启")
}
