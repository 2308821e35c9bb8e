/*
 * Grabs one demand and reports the outcome by toast, then leaves the screen for the orders tab on
 * success.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.Tab
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

/** 抢单的协程逻辑：调仓库、成功跳转、失败 toast；最终复位抢单中状态。 */
internal suspend fun grabDemandAction(
    state: UserAppState,
    id: Long,
    context: Context,
    grabbing: MutableState<Boolean>
) {
    runCatching { state.repo.grab(id) }
        .onSuccess { toast(context, "抢单成功"); state.pop(); state.tab = Tab.Orders }
        .onFailure { toast(context, it.message ?: "抢单失败") }
    // Runs after either outcome, so the button leaves its busy label whether the grab succeeded or
    // failed.
    grabbing.value = false
}
