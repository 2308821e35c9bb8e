package com.velvivio.core.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.geo.openInMapApp

/** 短提示。可在任意线程调用，非主线程时转到主线程显示。 */
fun toast(context: Context, msg: String) {
    NcToast.init(context)
    showOnMain(context, msg)
}

/** `context.toast("msg")`, same as [toast]. */
@JvmName("toastOn")
fun Context.toast(msg: String) = toast(this, msg)

/**
 * Toast without a context at the call site. It uses the running Application, else the context
 * recorded by [init] or by [toast]; when neither is there, show() does nothing.
 */
object NcToast {
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun show(msg: String) {
        val ctx = currentApplication() ?: appContext ?: return
        showOnMain(ctx, msg)
    }

    /** The running Application, found through ActivityThread; null if that lookup fails. */
    private fun currentApplication(): Context? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
    }.getOrNull()
}

/**
 * Last message for an in-app snackbar. Nothing draws it yet, so every message is also shown as a
 * toast.
 */
object SnackbarCenter {
    var message by mutableStateOf<String?>(null)
        private set

    /** true while [message] is an error. */
    var isError by mutableStateOf(false)
        private set

    fun show(msg: String) {
        message = msg
        isError = false
        NcToast.show(msg)
    }

    fun err(msg: String) {
        message = msg
        isError = true
        NcToast.show(msg)
    }

    fun clear() {
        message = null
        isError = false
    }
}

private fun showOnMain(context: Context, msg: String) {
    if (msg.isBlank()) return
    val main = Looper.getMainLooper()
    if (Looper.myLooper() == main) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    } else {
        Handler(main).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    }
}

/** 打开拨号盘（不直接拨出）。号码为空或无拨号 App 时什么也不做。 */
fun openDial(context: Context, phone: String) {
    val number = phone.trim()
    if (number.isEmpty()) return
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
    // A non-Activity context needs NEW_TASK to start an Activity.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
}

/** 用地图 App 导航到坐标；坐标无效或没有地图 App 时返回 false。 */
fun openNavigation(context: Context, lat: Double, lng: Double, label: String): Boolean =
    openInMapApp(context, GeoPoint(lat, lng), label, navigate = true)
