/*
 * Cancels one demand with a fixed reason and reports the outcome by toast, leaving the screen only
 * when the call completes without throwing.
 */
package com.velvivio.app.screens

import android.content.Context
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.core.ui.toast

/** 取消需求的协程逻辑：调仓库、成功反馈并回退、失败 toast。 */
internal suspend fun cancelDemandAction(state: UserAppState, item: DemandItem, context: Context) {
    // Any Throwable from the repository call goes to onFailure, and a null message falls back to
    // the generic failure text.
    runCatching { state.repo.cancelDemand(item.id, "货主主动取消") }
        .onSuccess { toast(context, "已取消"); state.pop() }
        .onFailure { e -> toast(context, e.message ?: "取消失败") }
}
