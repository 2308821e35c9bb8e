package com.velvivio.app.screens

import kotlinx.coroutines.launch

/**
 * Detail opens at once on click. Marking as read runs later in scope, and read items skip the
 * server call.
 */
class MessageItemClick(private val m: com.velvivio.app.data.MsgItem, private val scope: kotlinx.coroutines.CoroutineScope, private val detail: androidx.compose.runtime.MutableState<com.velvivio.app.data.MsgItem?>, private val state: com.velvivio.app.UserAppState, private val list: androidx.compose.runtime.MutableState<List<com.velvivio.app.data.MsgItem>>) : Function0<Unit> {
  override fun invoke() {
    detail.value = m
                    if (!m.isRead) {
                        scope.launch { com.velvivio.app.screens.markItemRead(state, m, list) }
                    }
  }
}
