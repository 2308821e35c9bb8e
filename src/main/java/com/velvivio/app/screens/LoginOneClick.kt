/*
 * Runs the one-click login in two steps: an operator authorization produces a token, and the
 * repository exchanges that token plus the chosen role for the logged-in role. Either step's
 * failure is shown as a toast instead of being thrown.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.auth.OneClickLogin
import com.velvivio.core.ui.toast

/**
 * 一键登录。
 * 先取本机号码授权结果，再向后端换登录凭证。
 * 拿不到号码时本地兜底到验证码登录。
 */
internal suspend fun loginOneClick(
    state: UserAppState,
    roleState: MutableState<String>,
    context: Context,
    modeState: MutableState<Int>,
    oneClickLoadingState: MutableState<Boolean>,
) {
    // Exceptions are caught rather than thrown, so the loading flag below is cleared after either
    // outcome.
    runCatching { OneClickLogin.authorize() }
        .onSuccess { operatorToken ->
            runCatching { state.repo.loginByOneClick(operatorToken, roleState.value) }
                .onSuccess { role ->
                    state.session.phone = state.repo.lastLoginPhone
                    state.onLoggedIn(role)
                }
                .onFailure { toast(context, "登录失败：${it.message ?: "请改用验证码登录"}") }
        }
        .onFailure {
            toast(context, it.message ?: "获取本机号码失败，请用验证码登录")
            // Only an authorization failure switches mode to 1; a backend login failure just
            // toasts and keeps the current mode.
            modeState.value = 1
        }
    oneClickLoadingState.value = false
}
