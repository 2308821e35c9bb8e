/*
 * Geographic helpers: haversine great-circle distance in km between two points, and a check for
 * either location permission.
 */
package com.velvivio.core.geo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val R = 6371.0088 // 地球平均半径（km）

    /** haversine 公式计算两点球面距离（km）。 */
    fun distanceKm(a: GeoPoint, b: GeoPoint): Double {
        // kotlin.math trig functions take radians.
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val la = Math.toRadians(a.lat)
        val lb = Math.toRadians(b.lat)
        // For example, two equator points 1° of longitude apart give h ≈ 7.6e-5 and a result of
        // about 111.2 km.
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(la) * cos(lb) * sin(dLng / 2) * sin(dLng / 2)
        // Clamping keeps sqrt and asin defined when rounding pushes h just outside [0, 1].
        return 2 * R * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** 精确或粗略位置权限任一已授予即返回 true。 */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
}
