/*
 * Asks once for the device location and stores it in me, or null if the call throws, then toasts
 * when me is null.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.geo.locateOnce
import com.velvivio.core.ui.toast

internal suspend fun locateMe(context: Context, me: MutableState<GeoPoint?>) {
    me.value = runCatching { locateOnce(context) }.getOrNull()
    if (me.value == null) toast(context, "定位失败：请确认系统定位已开启")
}
