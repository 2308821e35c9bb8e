package com.velvivio.app.screens

/**
 * Reuses messageScreenLoad as is, so a reload uses the current filter value.
 */
suspend fun reloadMessages(loading: androidx.compose.runtime.MutableState<Boolean>, error: androidx.compose.runtime.MutableState<String?>, state: com.velvivio.app.UserAppState, filter: androidx.compose.runtime.MutableState<String>, list: androidx.compose.runtime.MutableState<List<com.velvivio.app.data.MsgItem>>) {
    messageScreenLoad(loading, error, state, filter, list)
}
