/*
 * Logs out on the repository first, then clears local state, then shows a toast.
 */
package com.velvivio.app.screens

import android.content.Context
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

suspend fun logoutAction(
    state: UserAppState,
    context: Context,
) {
    state.repo.logout()
    state.logout()
    toast(context, "已退出登录")
}
