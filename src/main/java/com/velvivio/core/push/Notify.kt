/*
 * Posts local notifications for order and system messages, and tapping one opens the app's
 * launcher activity. show checks canPost, then calls ensureChannels, picks a channel from the
 * message type and wraps a launch Intent in a PendingIntent. Each notification is keyed by TAG
 * plus a request code taken from messageId, so a later post with the same code replaces the
 * earlier one.
 */
package com.velvivio.core.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.velvivio.core.R

/**
 * 本机通知：在系统通知栏展示运单、消息类提醒。
 * Android 13+ 需运行时权限 POST_NOTIFICATIONS。
 */
object Notify {

    /**
     * Channels are only created when absent, so later edits to a channel's name, description or
     * importance here do not reach devices that already have it.
     */
    const val CH_ORDER = "nc_order"
    const val CH_SYSTEM = "nc_system"
    /**
     * The launched activity reads these extras. EXTRA_OPEN holds OPEN_ORDER or OPEN_MESSAGES.
     */
    const val EXTRA_OPEN = "nc_open"
    const val EXTRA_ORDER_ID = "nc_order_id"
    const val EXTRA_MESSAGE_ID = "nc_message_id"
    const val OPEN_MESSAGES = "messages"
    const val OPEN_ORDER = "order"
    private const val TAG = "nc_msg"

    fun ensureChannels(context: Context) {
        // Before API 26 there are no channels, and the builder's priority is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CH_ORDER) == null) {
            val ch = NotificationChannel(CH_ORDER, "订单动态", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "抢单、装车、到达、结算等运单进度提醒"
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }
        if (nm.getNotificationChannel(CH_SYSTEM) == null) {
            val ch = NotificationChannel(CH_SYSTEM, "系统消息", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "审核结果、账单、平台公告"
            }
            nm.createNotificationChannel(ch)
        }
    }

    fun canPost(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        // This also covers a user who turned notifications off in settings, on any API level.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** 弹出一条本地通知。返回是否已成功发出。 */
    fun show(context: Context, messageId: Long, title: String, content: String, type: String, orderId: Long): Boolean {
        if (!canPost(context)) return false
        ensureChannels(context)
        // The match is exact and case-sensitive: "income" goes to CH_ORDER, while "Income" or any
        // other type goes to CH_SYSTEM.
        val channel = when (type) {
            "order", "order_status", "settlement", "income", "withdraw" -> CH_ORDER
            else -> CH_SYSTEM
        }
        // If the package has no launchable activity, nothing is posted and the result is false.
        val cls = launchActivityClass(context) ?: return false
        val open = Intent(context, cls).apply {
            // NEW_TASK is needed because context may not be an activity. CLEAR_TOP reuses a
            // running instance and drops the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Any orderId of 0 or below opens messages. The id itself is put either way.
            putExtra(EXTRA_OPEN, if (orderId > 0) OPEN_ORDER else OPEN_MESSAGES)
            putExtra(EXTRA_ORDER_ID, orderId)
            putExtra(EXTRA_MESSAGE_ID, messageId)
        }
        // Only the low 16 bits are kept: messageId 65537 gives 1, the same as messageId 1, and -1
        // gives 65535. Colliding ids share both the PendingIntent slot and the notification key.
        val reqCode = (messageId and 0xFFFF).toInt()
        // FLAG_UPDATE_CURRENT overwrites the extras of a matching earlier PendingIntent with this
        // message's ids.
        val pending = PendingIntent.getActivity(
            context,
            reqCode,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A blank title falls back to a fixed app name.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_nc_notify)
            .setContentTitle(title.ifBlank { "牛车车" })
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(if (channel == CH_ORDER) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (channel == CH_ORDER) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_STATUS)
        // Any exception from posting, for example permission being revoked after canPost, is
        // reported as false.
        return runCatching {
            NotificationManagerCompat.from(context).notify(TAG, reqCode, builder.build())
            true
        }.getOrDefault(false)
    }

    fun clearAll(context: Context) {
        // This cancels all of this app's notifications, not only those from show. Failures are
        // ignored.
        runCatching {
            NotificationManagerCompat.from(context).cancelAll()
        }
    }

    private fun launchActivityClass(context: Context): Class<*>? {
        val pm = context.packageManager
        val i = pm.getLaunchIntentForPackage(context.packageName) ?: return null
        // A launch intent without a component yields null.
        val cn = i.component?.className ?: return null
        return runCatching { Class.forName(cn) }.getOrNull()
    }
}
