/*
 * Sends a notification on/off choice to the server. If that call fails, the toggle, PushCenter and
 * the "notify" preference are all set back to the opposite of v.
 */
package com.velvivio.app.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.push.PushCenter
import com.velvivio.core.ui.toast

internal suspend fun updateNotifyPreference(
    state: UserAppState,
    v: Boolean,
    prefs: SharedPreferences,
    context: Context,
    notify: MutableState<Boolean>,
) {
    // Success needs no work here, because only failure writes local state.
    runCatching { state.repo.updateNotificationEnabled(v) }
        .onFailure {
            // Roll the toggle back when the server update fails
            notify.value = !v
            PushCenter.setNotificationsEnabled(!v)
            prefs.edit().putBoolean("notify", !v).apply()
            toast(context, "保存失败：${it.message ?: "请稍后重试"}")
        }
}
