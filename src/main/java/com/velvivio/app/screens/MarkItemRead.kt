package com.velvivio.app.screens

suspend fun markItemRead(state: com.velvivio.app.UserAppState, m: com.velvivio.app.data.MsgItem, list: androidx.compose.runtime.MutableState<List<com.velvivio.app.data.MsgItem>>) {
    // A failed server call is ignored, and the item still shows as read locally.
    runCatching { state.repo.markRead(m.id) }
    list.value = list.value.map { if (it.id == m.id) it.copy(isRead = true) else it }
    state.unread = list.value.count { !it.isRead }
}
