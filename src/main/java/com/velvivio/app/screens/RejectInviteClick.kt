/*
 * Rejects an invite on a click, then refreshes the invite list. invoke launches a coroutine on the
 * given scope that sends the decision with false. Only when that succeeds does it toast and run
 * the private load, which sets loading, clears the error, then fills the list or records the
 * message.
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

import kotlinx.coroutines.launch

internal object RejectInviteClick {
    operator fun invoke(
        scope: kotlinx.coroutines.CoroutineScope,
        state: UserAppState,
        id: Long,
        context: android.content.Context,
        loadingState: androidx.compose.runtime.MutableState<Boolean>,
        errorState: androidx.compose.runtime.MutableState<String?>,
        listState: androidx.compose.runtime.MutableState<List<JsonObject>>,
    ) {
        scope.launch {
            try {
                state.repo.decideInvite(id, false)
            } catch (t: Throwable) {
                toast(context, t.message ?: "操作失败")
                // A failed decision is toasted with its message or a fallback text and ends the
                // coroutine here, leaving the list unrefreshed.
                return@launch
            }
            toast(context, "已拒绝")
            load(loadingState, errorState, state, listState)
        }
    }

    private suspend fun load(
        loadingState: androidx.compose.runtime.MutableState<Boolean>,
        errorState: androidx.compose.runtime.MutableState<String?>,
        state: UserAppState,
        listState: androidx.compose.runtime.MutableState<List<JsonObject>>,
    ) {
        loadingState.value = true
        errorState.value = null
        try {
            listState.value = state.repo.inviteRecords(1).first
        } catch (t: Throwable) {
            errorState.value = t.message ?: "加载失败"
        } finally {
            loadingState.value = false
        }
    }
}
