/*
 * Sends a registration code through the same repo.sendCode call and phone state as the login
 * screen, with identical success and failure handling.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

/**
 * 注册验证码发送回调。触发倒计时 + Toast 反馈。
 */
internal suspend fun sendRegisterCode(
    state: UserAppState,
    phoneState: MutableState<String>,
    context: Context,
    countdownState: MutableState<Int>,
) {
    runCatching { state.repo.sendCode(phoneState.value) }
        .onSuccess {
            // Reached only when sendCode returns without throwing; an exception goes to the toast
            // instead.
            countdownState.value = 60
            toast(context, "验证码已发送")
        }
        .onFailure { toast(context, it.message ?: "发送失败") }
}
