package com.velvivio.app.screens

import android.content.Context
import com.velvivio.core.push.PushCenter
import com.velvivio.core.ui.toast

suspend fun markAllReadAndRefresh(state: com.velvivio.app.UserAppState, context: Context, loading: androidx.compose.runtime.MutableState<Boolean>, error: androidx.compose.runtime.MutableState<String?>, filter: androidx.compose.runtime.MutableState<String>, list: androidx.compose.runtime.MutableState<List<com.velvivio.app.data.MsgItem>>) {
    // A failed markAllRead only shows a toast, leaving the list and unread count unchanged. On
    // success, the list reloads before unread refreshes.
    runCatching { state.repo.markAllRead() }
        .onSuccess {
            context.toast("已全部标记为已读")
            reloadMessages(loading, error, state, filter, list)
            PushCenter.refreshUnread()
        }
        .onFailure { context.toast(it.message ?: "操作失败") }
}
