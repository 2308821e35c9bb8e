/*
 * Latitude/longitude pair used by locateOnce and openInMapApp; text() prints both to five
 * decimals.
 */
package com.velvivio.core.geo

/** 通用地理坐标。 */
data class GeoPoint(val lat: Double, val lng: Double) {
    /** 空 0,0、越界值非法 */
    val valid
        get() = (lat != 0.0 || lng != 0.0) && lat in -90.0..90.0 && lng in -180.0..180.0

    fun text() = "%.5f, %.5f".format(lat, lng)
}
