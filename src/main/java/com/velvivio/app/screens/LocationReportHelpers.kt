/*
 * Bridges location-reporting permission results to app state. When the permission callback's map
 * grants fine or coarse location, it starts the service, sets the Compose enabled flag and saves
 * the choice under the "loc_report" preference key. Otherwise a toast explains the refusal and the
 * flag is cleared. The other functions are one-line reads or writes of MutableState holders for
 * screen data such as home text, demand lists, orders and status text.
 */
package com.velvivio.app.screens

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import com.velvivio.core.location.LocationReportService
import com.velvivio.core.ui.toast

// ---- 上报位置 ----

private const val LOC_REPORT_PREF_KEY = "loc_report"

private fun readLocationReportEnabled(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setLocationReportEnabled(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The interval is held only in Compose state here, and none of these helpers persists it.
 */
private fun readLocationReportInterval(state: androidx.compose.runtime.MutableState<Int>) = state.value

private fun setLocationReportInterval(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Checks the current grant state rather than a request result, and returns true when either fine
 * or coarse location is held, so a coarse-only grant also counts as permitted.
 */
private fun hasLocationPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
}

// Either fine or coarse location is enough to start reporting.
private fun onLocationPermissionResult(
    context: Context,
    locationReportPrefs: SharedPreferences,
    requestLocationReportEnabled: androidx.compose.runtime.MutableState<Boolean>,
    granted: Map<String, Boolean>
) {
    // A permission missing from the map yields null, which "== true" treats as not granted.
    val fine = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true
    val coarse = granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (fine || coarse) {
        LocationReportService.start(context)
        setLocationReportEnabled(requestLocationReportEnabled, true)
        // apply() saves asynchronously. The denial branch writes nothing, so a stored true
        // survives a later refusal while the in-memory flag becomes false.
        locationReportPrefs.edit().putBoolean(LOC_REPORT_PREF_KEY, true).apply()
        context.toast("已开始上报位置")
    } else {
        context.toast("未授予定位权限，无法上报位置")
        setLocationReportEnabled(requestLocationReportEnabled, false)
    }
}

private fun setHomeText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setHomeData(state: androidx.compose.runtime.MutableState<com.google.gson.JsonObject>, value: com.google.gson.JsonObject) {
    state.value = value
}

private fun setDemands(state: androidx.compose.runtime.MutableState<List<DemandItem>>, value: List<DemandItem>) {
    state.value = value
}

private fun setRecommendedDemands(state: androidx.compose.runtime.MutableState<List<DemandItem>>, value: List<DemandItem>) {
    state.value = value
}

private fun setOrders(state: androidx.compose.runtime.MutableState<List<OrderItem>>, value: List<OrderItem>) {
    state.value = value
}

private fun setStatusText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}
