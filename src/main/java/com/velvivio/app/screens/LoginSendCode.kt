/*
 * Sends a login code for the entered phone; on success it starts the countdown and shows a toast,
 * while a failure only shows a toast.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

internal suspend fun sendLoginCode(
    state: UserAppState,
    phoneState: MutableState<String>,
    context: Context,
    countdownState: MutableState<Int>,
) {
    runCatching { state.repo.sendCode(phoneState.value) }
        .onSuccess {
            // Set only after sendCode returns, so a failed send leaves the countdown unchanged.
            countdownState.value = 60
            toast(context, "验证码已发送")
        }
        .onFailure { toast(context, it.message ?: "发送失败") }
}
