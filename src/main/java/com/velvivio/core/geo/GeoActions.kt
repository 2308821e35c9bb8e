/*
 * Gets the device's position once and hands coordinates to an external map app. locateOnce first
 * takes the newest cached fix from the GPS and network providers and returns it if it is under ten
 * minutes old. Otherwise it suspends for at most eight seconds on a one-shot network request. If
 * starting that request throws, it listens to GPS updates instead. After that it falls back to the
 * stale cached fix, then null. openInMapApp turns a valid GeoPoint into a geo: URI and launches it
 * as an ACTION_VIEW intent.
 */
package com.velvivio.core.geo

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

@SuppressLint("MissingPermission")
suspend fun locateOnce(context: Context): GeoPoint? {
    // Without the permission reported by Geo.hasLocationPermission, no provider is queried at all.
    if (!Geo.hasLocationPermission(context)) return null
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    // 先试最近一个定位（10 分钟内当作新鲜）
    val last =
        providers
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    // A fix 599,999 ms old is returned here. One 600,000 ms old falls through to a live request
    // but is kept as the final fallback.
    if (last != null && System.currentTimeMillis() - last.time < 10 * 60 * 1000L) {
        return GeoPoint(last.latitude, last.longitude)
    }

    // 拿不到再请求一次单次定位（最多 8 秒）
    val fix =
        withTimeoutOrNull(8_000L) {
            suspendCancellableCoroutine<GeoPoint?> { cont ->
                var done = false
                // Records whether the shared listener was registered, so cancellation only
                // unregisters what was registered.
                var requested = false
                val listener =
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // The done flag stops the continuation being resumed twice, since
                            // one-second GPS updates may deliver several locations before
                            // removeUpdates takes effect.
                            if (!done) {
                                done = true
                                runCatching { lm.removeUpdates(this) }
                                cont.resume(GeoPoint(location.latitude, location.longitude))
                            }
                        }

                        @Deprecated("Android 29 \u8d77\u7531\u7cfb\u7edf\u7edf\u4e00\u56de\u8c03")
                        override fun onStatusChanged(
                            provider: String?,
                            status: Int,
                            extras: Bundle?,
                        ) = Unit

                        override fun onProviderEnabled(provider: String) = Unit

                        override fun onProviderDisabled(provider: String) = Unit
                    }
                // API30+ 优先用 getCurrentLocation，否则退回单次监听
                val asyncFailed =
                    runCatching {
                        // On API 30+ the one-shot callback resumes directly. A null location is
                        // ignored, which leaves the timeout to end the wait.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            lm.getCurrentLocation(
                                LocationManager.NETWORK_PROVIDER,
                                null,
                                context.mainExecutor,
                            ) { loc ->
                                if (loc != null && !done) {
                                    done = true
                                    cont.resume(GeoPoint(loc.latitude, loc.longitude))
                                }
                            }
                        } else {
                            lm.requestSingleUpdate(
                                LocationManager.NETWORK_PROVIDER,
                                listener,
                                Looper.getMainLooper(),
                            )
                            requested = true
                        }
                    }.isFailure
                // 上面的请求失败 → 改用 GPS 持续监听
                if (asyncFailed) {
                    // Reached only when the network request threw. GPS then updates every 1000 ms
                    // with no distance threshold until the first delivery removes the listener.
                    runCatching {
                        lm.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            1000L,
                            0f,
                            listener,
                            Looper.getMainLooper(),
                        )
                        requested = true
                    }
                }
                // When the eight-second timeout cancels this coroutine, the registered listener is
                // removed so no later updates arrive.
                cont.invokeOnCancellation { if (requested) runCatching { lm.removeUpdates(listener) } }
            }
        }
    // The live fix wins, then the stale cached fix, then null.
    if (fix != null) return fix
    if (last != null) return GeoPoint(last.latitude, last.longitude)
    return null
}

/** 用地图 App 打开定位；navigate=true 按坐标标点，否则以坐标为中心按名称搜索。无可用 App 返回 false。 */
fun openInMapApp(
    context: Context,
    point: GeoPoint,
    label: String,
    navigate: Boolean = false,
): Boolean {
    // Points at 0,0 or out of range are rejected before any intent is built.
    if (!point.valid) return false
    // For lat 1.5, lng 2.0 and label "A B", navigate gives geo:1.5,2.0?q=1.5,2.0(A%20B).
    val uri =
        if (navigate) {
            "geo:${point.lat},${point.lng}?q=${point.lat},${point.lng}(${Uri.encode(
                label
            )})"
        } else {
            "geo:${point.lat},${point.lng}?q=${Uri.encode(label)}&z=14"
        }
    // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context.
    val intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any exception from startActivity, such as no app handling geo: URIs, becomes false.
    return runCatching {
        context.startActivity(intent); true
    }
        .getOrDefault(false)
}
