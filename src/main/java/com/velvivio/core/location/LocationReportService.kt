/*
 * Runs a foreground service that listens for GPS and network location fixes and posts them to a
 * server with the session token, at most one every 5 seconds. Each post runs on an IO coroutine
 * under a mutex. It first replays up to 50 lines from a comma-separated queue file in the cache
 * dir, then sends the live point, and writes that point to the queue if the send fails. Companion
 * functions start and stop the service through intents, and expose to the UI a Compose running
 * flag, the last success time from SharedPreferences and the queue size. Any intent other than
 * ACTION_STOP, including a null restart intent, enters the foreground and registers updates;
 * onDestroy removes the listener and cancels pending sends.
 */
package com.velvivio.core.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.velvivio.core.net.Http
import com.velvivio.core.net.Session
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 司机运输位置后台上报服务。
 *
 *  - 前台通知常驻，通知里可直接停止上报；
 *  - 实时上传失败的位置落盘到离线队列，下次上报前批量补发；
 *  - 上次成功上报时间持久化到 SharedPreferences；
 *  - 运行状态以 Compose State 暴露，UI 可读取。
 */
class LocationReportService : Service() {

    companion object {
        private const val TAG = "NcLocation"
        private const val CHANNEL_ID = "velvivio_location"
        private const val NOTIFICATION_ID = 4301
        private const val PREFS = "velvivio_location"
        private const val K_LAST_POST = "last_post_at"
        /**
         * The queue file keeps at most this many lines; when it is full, enqueue drops the oldest
         * lines, so 500 existing lines become the last 499 plus the new one.
         */
        private const val QUEUE_LIMIT = 500
        /**
         * Caps successful sends per flushQueue call; lines past the cap stay in the file for the
         * next post.
         */
        private const val FLUSH_BATCH = 50

        const val ACTION_START = "com.velvivio.core.location.START"
        const val ACTION_STOP = "com.velvivio.core.location.STOP"
        const val EXTRA_ORDER_ID = "orderId"

        /**
         * Held in Compose state, so composables reading running recompose when the service starts
         * or is destroyed; it is process-wide, not per instance.
         */
        private val runningState = mutableStateOf(false)
        val running: Boolean get() = runningState.value

        private fun setRunning(value: Boolean) { runningState.value = value }

        private fun prefsOf(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * Records the wall-clock time of a successful live send; backlog sends in flushQueue do
         * not update it.
         */
        private fun markPosted(ctx: Context) {
            prefsOf(ctx).edit().putLong(K_LAST_POST, System.currentTimeMillis()).apply()
        }

        /** 上一次成功上报的时间戳（毫秒），从未上报过为 0 */
        fun lastPostAt(ctx: Context): Long = prefsOf(ctx).getLong(K_LAST_POST, 0L)

        /**
         * 把当前队列条数返回给 UI 以显示"待补发 X 条"提示。
         */
        fun queuedCount(ctx: Context): Int {
            return try {
                val f = java.io.File(ctx.cacheDir, "location_queue.txt")
                // Reads the same cache file that queueFile uses and counts only non-blank lines;
                // any read error reports 0.
                if (!f.exists()) 0 else f.readLines().count { it.isNotBlank() }
            } catch (_: Throwable) { 0 }
        }

        fun start(ctx: Context, orderId: Long = 0L) {
            val intent = Intent(ctx, LocationReportService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_ORDER_ID, orderId)
            }
            // startForegroundService requires the service to call startForeground soon after,
            // which onStartCommand does for every non-stop intent.
            ContextCompat.startForegroundService(ctx, intent)
        }

        fun stop(ctx: Context) {
            try {
                val intent = Intent(ctx, LocationReportService::class.java).apply {
                    action = ACTION_STOP
                }
                // Any exception from startService is swallowed, so stop never throws to the
                // caller.
                ctx.startService(intent)
            } catch (_: Throwable) { }
        }
    }

    /**
     * The SupervisorJob keeps one failed post coroutine from cancelling the others; the scope
     * lives until onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var orderId: Long = 0L
    /**
     * In-memory throttle timestamp, separate from the persisted last-post time; it starts at 0 for
     * each new service instance.
     */
    private var lastPostAt = 0L
    /**
     * Serializes flush, send and enqueue across concurrent post coroutines, so rewrites of the
     * queue file do not interleave.
     */
    private val queueLock = Mutex()

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() { super.onCreate(); createChannel() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent, from stop() or from the notification action, ends the service without
        // entering the foreground.
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        // A null intent arrives when the system restarts a sticky service, which resets orderId to
        // 0.
        orderId = intent?.getLongExtra(EXTRA_ORDER_ID, 0L) ?: 0L
        setRunning(true)
        startForegroundCompat()
        startUpdates()
        return START_STICKY
    }

    private fun startForegroundCompat() {
        val notif = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val now = System.currentTimeMillis()
            // A fix 3 s after the last accepted one is dropped, while one at 6 s is posted; the
            // timestamp is set before the async post, whether or not that post later succeeds.
            if (now - lastPostAt < 5_000) return  // 进程内最小 5s 防抖
            lastPostAt = now
            post(location)
        }
        @Deprecated("Android 29 起由系统统一回调")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    @Suppress("MissingPermission")
    private fun startUpdates() {
        val ctx = this
        // Fine or coarse permission is enough; if neither is granted, the service stops itself.
        val ok = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!ok) { Log.w(TAG, "缺少定位权限，服务停止"); stopSelf(); return }
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Both providers feed the same listener with a 15 s minimum interval and a 30 m minimum
        // distance; if one provider fails, the error is logged and the other still registers.
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15_000L, 30f, listener) } catch (e: Throwable) { Log.w(TAG, "GPS provider 不可用：" + e.message) }
        try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15_000L, 30f, listener) } catch (e: Throwable) { Log.w(TAG, "NETWORK provider 不可用：" + e.message) }
        // Posts a cached fix at once, preferring GPS over network, so a point goes out before the
        // first update arrives; this call bypasses the 5 s throttle.
        try { (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))?.let { post(it) } } catch (_: Throwable) {}
    }

    /** 上报一个位置：先补发离线队列，再实时上传；失败则落盘等待下次补发。 */
    private fun post(loc: Location) {
        // A missing speed or bearing is sent as 0.0; orderId is read here on the caller's thread,
        // before the coroutine runs.
        val payload = mapOf(
            "lat" to loc.latitude,
            "lng" to loc.longitude,
            "speed" to (if (loc.hasSpeed()) loc.speed.toDouble() else 0.0),
            "bearing" to (if (loc.hasBearing()) loc.bearing.toDouble() else 0.0),
            "orderId" to orderId
        )
        scope.launch {
            val user = Session.user(this@LocationReportService)
            val token = user.token
            // A null or blank token stops the service, and this point is dropped rather than
            // queued.
            if (token.isNullOrBlank()) { stopSelf(); return@launch }
            // The backlog is sent before the live point, so older positions reach the server
            // first. The lock keeps two posts from reading and rewriting the queue file at once.
            queueLock.withLock {
                flushQueue(token)
                val ok = sendOnce(token, payload)
                // Only a successful live send updates the persisted last-post time; on failure the
                // point is queued with the current time appended.
                if (ok) markPosted(this@LocationReportService) else enqueue(payload)
            }
        }
    }

    private suspend fun sendOnce(token: String, payload: Map<String, Any?>): Boolean {
        return try {
            Http.post("https://api.company.example/admin-api/v1", "/app/driver/location/report", payload, token)
            // Any exception from Http.post counts as a failure; a normal return counts as success.
            true
        } catch (e: Throwable) { Log.w(TAG, "上报失败：" + e.message); false }
    }

    /**
     * Creates the parent directory when it is missing, so later reads and writes find it.
     */
    private fun queueFile(): File = File(cacheDir, "location_queue.txt").also { it.parentFile?.mkdirs() }

    /** 把一个位置写进离线队列，超过上限丢弃最早的。 */
    private fun enqueue(payload: Map<String, Any?>) {
        try {
            // The line layout is lat,lng,speed,bearing,orderId,timestamp; flushQueue requires six
            // fields but rebuilds the payload from the first five.
            val line = listOf(
                payload["lat"], payload["lng"], payload["speed"], payload["bearing"], payload["orderId"],
                System.currentTimeMillis()
            ).joinToString(",")
            val f = queueFile()
            val all = if (f.exists()) f.readLines() else emptyList()
            // Trims to QUEUE_LIMIT - 1 lines, so the file holds at most QUEUE_LIMIT lines once the
            // new one is added.
            val trimmed = if (all.size >= QUEUE_LIMIT) all.takeLast(QUEUE_LIMIT - 1) else all
            // 重写时第一行不带换行
            (trimmed + line).forEachIndexed { idx, l ->
                if (idx == 0) File(cacheDir, "location_queue.tmp").writeText(l)
                else File(cacheDir, "location_queue.tmp").appendText("\n" + l)
            }
            // The full list is written to a temp file first and then renamed onto the queue file.
            val tmp = File(cacheDir, "location_queue.tmp")
            tmp.renameTo(f)
            Log.i(TAG, "已缓存一个位置点，待补发")
        } catch (e: Throwable) { Log.w(TAG, "入队失败：" + e.message) }
    }

    /**
     * 尝试把队列里的位置点补发，每次最多 FLUSH_BATCH 条成功，剩余留给下次；格式无效的行直接丢弃。
     */
    private suspend fun flushQueue(token: String) {
        val f = queueFile()
        if (!f.exists()) return
        val lines = try { f.readLines() } catch (_: Throwable) { emptyList() }
        if (lines.isEmpty()) return
        var sent = 0
        val keep = mutableListOf<String>()
        for (line in lines) {
            // After 50 successful sends, the remaining lines are kept untouched; failed sends do
            // not count toward the cap, so one call may try more than 50 lines.
            if (sent >= FLUSH_BATCH) { keep.add(line); continue }
            val parts = line.split(",")
            // Lines with fewer than six fields, or with an unparsable lat or lng below, are never
            // added to keep, so the rewrite removes them.
            if (parts.size < 6) continue
            val payload = mapOf(
                "lat" to parts[0].toDoubleOrNull(),
                "lng" to parts[1].toDoubleOrNull(),
                "speed" to (parts[2].toDoubleOrNull() ?: 0.0),
                "bearing" to (parts[3].toDoubleOrNull() ?: 0.0),
                "orderId" to (parts[4].toLongOrNull() ?: 0L)
            )
            if (payload["lat"] == null || payload["lng"] == null) continue
            val ok = sendOnce(token, payload)
            // Failed lines stay in keep in their original order, so an outage leaves every valid
            // line queued; each one is still tried, once per flush.
            if (ok) { sent++ } else { keep.add(line) }
        }
        try {
            // An empty keep deletes the file; otherwise the file is overwritten with the
            // leftovers, and a failed live send then appends to it through enqueue.
            if (keep.isEmpty()) f.delete() else f.writeText(keep.joinToString("\n"))
        } catch (_: Throwable) {}
        if (sent > 0) Log.i(TAG, "补发 " + sent + " 个位置点，剩余 " + keep.size)
    }

    private fun createChannel() {
        // Notification channels exist only from Android O; an existing channel is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "运输位置上报",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "运输途中持续上报位置，用于货主查看轨迹"; setShowBadge(false) }
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)
        // Tapping the notification opens the app's launch activity.
        val pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopIntent = Intent(this, LocationReportService::class.java).setAction(ACTION_STOP)
        // The notification's stop action delivers ACTION_STOP to onStartCommand, which stops the
        // service.
        val stopPending = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在上报运输位置")
            .setContentText("货主可在订单详情查看实时轨迹")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pending)
            .addAction(0, "停止上报", stopPending)
            .build()
    }

    override fun onDestroy() {
        setRunning(false)
        // One removeUpdates call unregisters the listener from both providers, so no further fixes
        // reach post; coroutines already running are cancelled next.
        try { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener) } catch (_: Throwable) {}
        scope.cancel()
        super.onDestroy()
    }
}
