/*
 * Keeps one app-wide update state and drives it through check, download, install and dismiss.
 * check fetches a JSON manifest and compares its versionCode. It then reports up to date, reuses a
 * verified APK already on disk, stays quiet for a recently dismissed version, or publishes
 * Available. download streams the APK into a .part file, resuming with a Range request, then
 * checks size, MD5, package name and signer before recording the path in preferences. On a later
 * start, init restores that file as Downloaded. All work shares the single job, so starting a new
 * check or download cancels the old one.
 */
package com.velvivio.core.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.velvivio.core.net.Http
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内自更新管理器：单例状态 + 可恢复下载 + MD5 校验 + 通知栏进度。
 *
 * - 多页面共享：所有页面的提示统一读取此处的 [state]
 * - 后台运行：下载跑在独立协程作用域，切走页面不中断
 * - 进度上报：Compose 状态（页内） + 通知栏
 * - 可恢复：以 `.part` 临时文件续传
 * - 防重复：静默检查时已有任务在运行则跳过
 * - 校验：下载完成比对大小与 MD5，不一致则删除重下
 * - 按版本忽略：用户拒绝某版本后 24 小时内静默检查不再提示
 */
object UpdateManager {

    private const val TAG = "NcUpdate"
    private const val PREFS = "velvivio_update"
    /**
     * Written together by dismiss and read together by wasDismissedRecently.
     */
    private const val K_DISMISSED_CODE = "dismissed_code"
    private const val K_DISMISSED_AT = "dismissed_at"
    /**
     * Written by rememberPending only after a fully verified download; init reads them back on the
     * next start.
     */
    private const val K_PENDING_VERSION = "pending_version"
    private const val K_PENDING_PATH = "pending_path"
    private const val CHANNEL_ID = "velvivio_update"
    /**
     * One fixed ID, so each progress post replaces the previous notification and a single cancel
     * removes it.
     */
    private const val NOTIF_ID = 4302

    /**
     * The read timeout limits each wait for data, not the whole call, so a long download keeps
     * going as long as bytes keep arriving; the manifest request uses the same client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The only handle on running work; check (non-silent) and download cancel it before launching
     * a new job.
     */
    private var job: Job? = null
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope; the scope itself is
     * never cancelled, so work outlives any screen.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Compose observable state read by every screen; background threads must write it through
     * publish.
     */
    var state: UpdateState by mutableStateOf<UpdateState>(UpdateState.Idle)
        private set

    /**
     * Off the main thread the write is posted to the main looper, so posted states apply in call
     * order and the last one wins.
     */
    private fun publish(next: UpdateState) {
        if (Looper.myLooper() == Looper.getMainLooper()) state = next
        else mainHandler.post { state = next }
    }

    /** 最近就绪（已下载）的安装包；权限授权后用它安装 */
    val pendingFile: File?
        get() = (state as? UpdateState.Downloaded)?.file ?: (state as? UpdateState.NeedPermission)?.file

    /** 启动时调用：把上次下好的安装包恢复成"已就绪"状态（仅在当前版本 < 该版本时有效） */
    fun init(context: Context) {
        // The application context avoids holding on to an Activity.
        val ctx = context.applicationContext
        val p = prefs(ctx)
        // Only restores from Idle, so repeated calls from check or download never overwrite
        // Checking, Downloading or an offer already on screen.
        if (state !is UpdateState.Idle) return
        val v = p.getInt(K_PENDING_VERSION, 0)
        val path = p.getString(K_PENDING_PATH, null)
        if (v <= 0 || path.isNullOrBlank()) return
        val f = File(path)
        // Pending version 120 with installed version 120 (the update was already applied) is not
        // restored; the rebuilt info uses the code as its display name.
        if (f.exists() && f.length() > 0 && v > currentVersionCode(ctx) && matchesOwnSignature(ctx, f)) {
            publish(
                UpdateState.Downloaded(
                    UpdateInfo(versionCode = v, versionName = v.toString(), url = "", changelog = "", force = false),
                    f
                )
            )
        }
    }

    /**
     * Any failure gives 0, which makes every positive pending version count as newer.
     */
    private fun currentVersionCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (_: Throwable) { 0 }

    // ============================================================
    // 检查
    // ============================================================

    /**
     * 检查更新。
     * @param silent true=静默（已有任务在运行则跳过；失败不改变状态）
     */
    fun check(context: Context, channel: String, currentCode: Int, silent: Boolean) {
        // Restores a previously downloaded APK first, while the state may still be Idle.
        init(context)
        // A non-silent check falls through and cancels whatever is running, including a download
        // in progress.
        if (silent && job?.isActive == true) return // 已有任务在运行，跳过
        job?.cancel()
        // 主动检查先切到检查中；静默检查不打断当前显示的状态
        if (!silent) state = UpdateState.Checking
        job = scope.launch {
            Log.i(TAG, "check start silent=$silent current=$currentCode channel=$channel")
            val info = fetchManifest(channel)
            Log.i(TAG, "check result code=${info?.versionCode} name=${info?.versionName} size=${info?.size}")
            // Null covers network errors, non-2xx responses, blank bodies and parse errors alike;
            // a silent check leaves the current state untouched.
            if (info == null) {
                if (!silent) publish(UpdateState.Failed(null, "检查更新失败，请检查网络后重试"))
                return@launch
            }
            // Compares against the caller's currentCode, not the installed code read by
            // currentVersionCode.
            if (info.versionCode <= currentCode) {
                publish(UpdateState.UpToDate)
                return@launch
            }
            // 已下载同版本 → 直接就绪，不再下载
            val cached = cachedApk(context, info)
            // The cache check runs before the dismissal check, so a verified APK on disk is
            // offered as Downloaded even within the 24 hour window.
            if (cached != null) {
                publish(UpdateState.Downloaded(info, cached))
                return@launch
            }
            // 静默检查时，非强制更新且最近被拒绝的版本不再提示
            if (silent && !info.force && wasDismissedRecently(context, info.versionCode)) {
                publish(UpdateState.Idle)
                return@launch
            }
            publish(UpdateState.Available(info, currentVersion = versionName(context)))
        }
    }

    // ============================================================
    // 下载（可恢复 + MD5 校验 + 通知栏）
    // ============================================================

    fun download(context: Context) {
        // A Failed state from a check carries null info, so download returns here without doing
        // anything, as it also does from Idle or Downloading.
        val info = when (val s = state) {
            is UpdateState.Available -> s.info
            is UpdateState.Failed -> s.info
            is UpdateState.NeedPermission -> s.info
            else -> null
        } ?: return
        init(context)
        // Stops any running check or download so only this job publishes states.
        job?.cancel()
        job = scope.launch {
            // total starts as the manifest size, which is 0 when the manifest omits it.
            publish(UpdateState.Downloading(info, bytes = 0, total = info.size, percent = 0, speedBps = 0))
            try {
                val file = downloadResumable(context, info)
                // The path is saved before Downloaded is published, so preferences already point
                // at the file when any screen sees it.
                rememberPending(context, info, file)
                notifyProgress(context, 100, info, done = true)
                publish(UpdateState.Downloaded(info, file))
            } catch (e: CancellationException) {
                // 下载被取消：仍在下载中（取消下载）则回到升级可用；弹窗已关闭（已是 Idle）则不再弹出
                if (state is UpdateState.Downloading) publish(UpdateState.Available(info, currentVersion = versionName(context)))
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
                // Rethrown so the coroutine ends as cancelled; this clause must stay before the
                // Exception clause, because CancellationException is an Exception and would
                // otherwise be reported as Failed.
                throw e
            } catch (e: Exception) {
                // Includes the error() calls in downloadResumable, whose messages become the text
                // shown to the user.
                Log.w(TAG, "download failed", e)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
                publish(UpdateState.Failed(info, e.message ?: "下载失败，请重试"))
            }
        }
    }

    /** 可恢复下载 + 周期性刷新（页内进度 + 通知栏）+ MD5 校验 */
    private suspend fun downloadResumable(context: Context, info: UpdateInfo): File =
        withContext(Dispatchers.IO) {
            // Names depend only on versionCode, so cachedApk computes the same path and different
            // versions never share a .part file.
            val dir = File(context.cacheDir, "apk").apply { mkdirs() }
            val finalFile = File(dir, "velvivio-${info.versionCode}.apk")
            val tmp = File(dir, "velvivio-${info.versionCode}.apk.part")

            // 已存在且校验通过 → 直接用
            if (finalFile.exists() && finalFile.length() > 0 && verify(finalFile, info) &&
                matchesOwnSignature(context, finalFile)
            ) {
                // A complete, verified file skips the network entirely.
                return@withContext finalFile
            }
            // 续传：已下载字节数
            var already = if (tmp.exists()) tmp.length() else 0L
            // A partial file longer than the expected size cannot be resumed; with size 5_000_000
            // and a 6_000_000 byte .part, the download restarts from 0.
            if (info.size > 0 && already > info.size) { tmp.delete(); already = 0L }

            // With already = 1048576 the header is "bytes=1048576-", asking for everything from
            // that offset to the end.
            val req = Request.Builder().url(Http.rebase(info.url)).apply {
                if (already > 0) header("Range", "bytes=$already-")
            }.build()
            val resp = client.newCall(req).execute()
            val code = resp.code
            // error() throws IllegalStateException, which download turns into Failed.
            if (code !in 200..299) { resp.close(); error("下载失败（HTTP $code）") }

            // 服务器可能无视 Range 返回 200（整文件），此时从头写
            val resume = already > 0 && code == 206
            // resume = false also makes the FileOutputStream below truncate instead of append.
            if (already > 0 && !resume) { tmp.delete(); already = 0L }

            // For a 206 response the body length covers only the rest of the file, so already is
            // added: 2 MB on disk plus an 8 MB body gives a total of 10 MB.
            val total = if (info.size > 0) info.size else ((resp.body?.contentLength() ?: 0L) + already)
            val startAt = System.currentTimeMillis()
            var downloaded = already
            var lastTick = startAt
            // lastTick and lastBytes mark the start of the current speed window.
            var lastBytes = downloaded

            resp.body?.byteStream()?.use { input ->
                FileOutputStream(tmp, /* append = */ resume).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    var lastRefresh = 0L
                    while (input.read(buf).also { n = it } != -1) {
                        // Throws CancellationException once the job is cancelled, stopping within
                        // one buffer; the .part file stays for a later resume.
                        ensureActive()
                        out.write(buf, 0, n)
                        downloaded += n
                        val now = System.currentTimeMillis()
                        // 进度约每 220ms 刷一次；百分比为 5 的倍数时同时刷新通知
                        if (now - lastRefresh > 220) {
                            // Speed is bytes in the window times 1000 over elapsed ms: 524288
                            // bytes in 250 ms gives 2097152 B/s.
                            val dt = (now - lastTick).coerceAtLeast(1)
                            val speed = ((downloaded - lastBytes) * 1000 / dt).coerceAtLeast(0)
                            lastBytes = downloaded
                            // 3_000_000 of 12_000_000 bytes gives 25; an unknown total shows 0.
                            val p = if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 100) else 0
                            publish(UpdateState.Downloading(info, downloaded, total, p, speed))
                            // Only checked at refresh ticks, so a multiple of 5 that progress
                            // jumps past gets no notification.
                            if (p % 5 == 0) notifyProgress(context, p, info, done = false)
                            lastRefresh = now; lastTick = now
                        }
                    }
                }
            }

            // 完整性：字节数匹配
            if (downloaded <= 0) error("安装包为空，请重试")
            // The .part file is kept, so a retry resumes; if it overshot, the next attempt
            // discards it at the size check above.
            if (info.size > 0 && downloaded != info.size) {
                error("安装包不完整（$downloaded/${info.size} 字节），请重试")
            }
            // Clears the way for the rename; the copy is the fallback when rename fails.
            if (finalFile.exists()) finalFile.delete()
            if (!tmp.renameTo(finalFile)) {
                tmp.copyTo(finalFile, overwrite = true); tmp.delete()
            }
            // 完整性：MD5 校验（清单给了 md5 才校验）
            if (!verify(finalFile, info)) {
                // Deleted so neither cachedApk nor the next download reuses it; with the .part
                // already renamed, the next attempt starts from zero.
                finalFile.delete()
                error("安装包校验失败，请重新下载")
            }
            // 完整性：包名与签名须与当前应用一致
            if (!matchesOwnSignature(context, finalFile)) {
                finalFile.delete()
                error("安装包签名校验失败，请重新下载")
            }
            Log.i(TAG, "downloaded ${finalFile.length()} bytes in ${(System.currentTimeMillis() - startAt) / 1000}s")
            finalFile
        }

    /** 先比对大小，再做 MD5 校验；清单未提供 md5 则跳过 MD5 */
    private fun verify(file: File, info: UpdateInfo): Boolean {
        // A size mismatch rejects the file without hashing; a manifest size of 0 skips this check.
        if (info.size > 0 && file.length() != info.size) return false
        if (info.md5.isBlank()) return true
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { ins ->
            val buf = ByteArray(128 * 1024); var n: Int
            while (ins.read(buf).also { n = it } != -1) digest.update(buf, 0, n)
        }
        // Lowercase hex, compared case-insensitively with the trimmed manifest value.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        val ok = hex.equals(info.md5.trim(), ignoreCase = true)
        if (!ok) Log.w(TAG, "md5 mismatch: local=$hex remote=${info.md5}")
        return ok
    }

    /** 已下载且校验通过的同版本安装包，避免重复下载 */
    private fun cachedApk(context: Context, info: UpdateInfo): File? {
        // Must stay in step with the finalFile name in downloadResumable.
        val f = File(File(context.cacheDir, "apk"), "velvivio-${info.versionCode}.apk")
        return if (f.exists() && f.length() > 0 && verify(f, info) && matchesOwnSignature(context, f)) f else null
    }

    /** 安装包的包名与签名证书须与当前已安装应用一致 */
    private fun matchesOwnSignature(context: Context, file: File): Boolean = try {
        val pm = context.packageManager
        // On P and later every signer of the archive must be a certificate of the installed
        // package; earlier versions compare only the package name. Any exception counts as a
        // mismatch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            val signers = archive?.signingInfo?.apkContentsSigners
            archive != null && archive.packageName == context.packageName &&
                !signers.isNullOrEmpty() &&
                signers.all { pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
        } else {
            pm.getPackageArchiveInfo(file.absolutePath, 0)?.packageName == context.packageName
        }
    } catch (_: Throwable) { false }

    /** 取消进行中的任务 */
    fun cancel() {
        // The download's cancellation handler decides whether to go back to Available.
        job?.cancel()
        job = null
    }

    // ============================================================
    // 安装
    // ============================================================

    fun install(context: Context) {
        // pendingFile is non-null only in Downloaded or NeedPermission, the same states that yield
        // info below.
        val file = pendingFile ?: return
        val info = when (val s = state) {
            is UpdateState.Downloaded -> s.info
            is UpdateState.NeedPermission -> s.info
            else -> null
        }
        // From Android O, installing needs the user's per-app permission; the UI can call
        // openInstallPermission and then install again, which finds the file through
        // NeedPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            // 未授予安装未知应用权限：转入待授权状态
            if (info != null) state = UpdateState.NeedPermission(info, file)
            return
        }
        // The authority must match a FileProvider declared by the app whose paths cover
        // cacheDir/apk, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { context.startActivity(intent) }
            .onFailure {
                Log.e(TAG, "install failed", it)
                if (info != null) state = UpdateState.Failed(info, "无法打开安装器：${it.message}")
            }
    }

    /** open the current app's unknown-source permission page */
    fun openInstallPermission(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing settings page is ignored.
        runCatching { context.startActivity(intent) }
    }

    /** 拒绝更新：记录该版本，24 小时内静默检查不再提示 */
    fun dismiss(context: Context) {
        Log.i(TAG, "dismiss called, state=${state::class.simpleName}")
        val info = when (val s = state) {
            is UpdateState.Available -> s.info
            is UpdateState.Failed -> s.info
            is UpdateState.Downloaded -> s.info
            is UpdateState.NeedPermission -> s.info
            else -> null
        }
        // Without info the stored code is 0, which never matches, because fetchManifest rejects
        // codes of 0 or less.
        prefs(context).edit()
            .putInt(K_DISMISSED_CODE, info?.versionCode ?: 0)
            .putLong(K_DISMISSED_AT, System.currentTimeMillis())
            .apply()
        // Cancels first; once Idle is in place, the download's cancellation handler no longer sees
        // Downloading and does not bring back Available.
        cancel()
        publish(UpdateState.Idle)
    }

    fun wasDismissedRecently(context: Context, versionCode: Int): Boolean {
        val p = prefs(context)
        if (p.getInt(K_DISMISSED_CODE, 0) != versionCode) return false
        // The window is 86_400_000 ms; a check 86_399_999 ms after dismissal still counts as
        // recent.
        return System.currentTimeMillis() - p.getLong(K_DISMISSED_AT, 0L) < 24 * 60 * 60 * 1000L
    }

    /**
     * Never cleared here; init ignores the entry once the installed version reaches it.
     */
    private fun rememberPending(context: Context, info: UpdateInfo, file: File) {
        prefs(context).edit()
            .putInt(K_PENDING_VERSION, info.versionCode)
            .putString(K_PENDING_PATH, file.absolutePath)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Empty when the lookup fails or the name is null.
     */
    private fun versionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (_: Throwable) { "" }

    private suspend fun fetchManifest(channel: String): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            // The timestamp makes each URL unique, which together with no-cache keeps a cached
            // manifest from being returned.
            val ts = System.currentTimeMillis()
            val req = Request.Builder()
                .url(Http.rebase("https://updates.example/app/version-$channel.json?t=$ts"))
                .header("Cache-Control", "no-cache")
                .build()
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) { resp.close(); return@withContext null }
            val body = resp.body?.string().orEmpty()
            if (body.isBlank()) return@withContext null
            // asJsonObject throws for a non-object body, and runCatching turns that into null.
            val json = JsonParser.parseString(body).asJsonObject
            val vc = json.get("versionCode")?.asInt ?: 0
            val url = json.get("url")?.asString.orEmpty()
            // versionCode and url are required; a missing size or md5 becomes 0 or empty, which
            // turns off those checks in verify.
            if (vc <= 0 || url.isBlank()) return@withContext null
            UpdateInfo(
                versionCode = vc,
                versionName = json.get("versionName")?.asString ?: vc.toString(),
                url = url,
                changelog = json.get("changelog")?.asString.orEmpty(),
                force = json.get("force")?.asBoolean ?: false,
                size = json.get("size")?.asLong ?: 0L,
                md5 = json.get("md5")?.asString.orEmpty(),
                publishedAt = json.get("publishedAt")?.asString.orEmpty()
            )
        }.getOrNull()
    }

    // ============================================================
    // 通知栏进度
    // ============================================================

    private fun ensureChannel(context: Context) {
        // Channels exist only from O on; the channel is created once and reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW).apply {
                        description = "下载新版本安装包时显示进度"
                        setShowBadge(false)
                    }
                )
            }
        }
    }

    private fun notifyProgress(context: Context, percent: Int, info: UpdateInfo, done: Boolean) {
        // Failures such as a refused notification are only logged, so they never fail the
        // download.
        runCatching {
            ensureChannel(context)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 点通知回应用
            val nav = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; request
            // code 0 with FLAG_UPDATE_CURRENT reuses one intent.
            val pending = nav?.let {
                PendingIntent.getActivity(
                    context, 0, it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(if (done) "新版本已下载" else "正在下载 ${info.versionName}")
                .setContentText(if (done) "点击返回应用完成安装" else "已完成 $percent%")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(!done)
                .setAutoCancel(done)
            // The finished notification has no bar, is not ongoing and clears itself when tapped.
            if (!done) builder.setProgress(100, percent, false)
            pending?.let { builder.setContentIntent(it) }
            nm.notify(NOTIF_ID, builder.build())
        }.onFailure { Log.w(TAG, "notify failed: ${it.message}") }
    }
}
