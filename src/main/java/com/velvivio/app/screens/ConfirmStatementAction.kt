/*
 * Confirms one statement through the repository and, on success, shows a toast and reloads the
 * list with statementScreenLoad.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

/** 确认对账单，成功后刷新列表。 */
internal suspend fun confirmStatementAction(
    context: Context,
    id: Long,
    state: UserAppState,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    list: MutableState<List<JsonObject>>,
) {
    runCatching { state.repo.confirmStatement(id) }
        .onSuccess {
            context.toast("已确认")
            // The reload runs only after a successful confirm; on failure only a toast with the
            // exception message or a fallback is shown.
            statementScreenLoad(loading, error, state, list)
        }
        .onFailure { context.toast(it.message ?: "操作失败") }
}
