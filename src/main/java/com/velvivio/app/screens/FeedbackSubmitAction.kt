/*
 * Sends the feedback text and contact through the repository, then shows a success toast and pops
 * the screen, or shows the error's message (or a fallback) as a toast on failure.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

class FeedbackSubmitAction(
    private val state: UserAppState,
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
    private val context: Context,
    private val sending: MutableState<Boolean>,
) {
    suspend fun submit() {
        val result = runCatching { state.repo.feedback(content.value, contact.value) }
        if (result.isSuccess) {
            toast(context, "提交成功，我们会尽快处理")
            state.pop()
        }
        result.exceptionOrNull()?.let { throwable ->
            toast(context, throwable.message ?: "提交失败")
        }
        // Cleared after either outcome, because runCatching turns a throw into a result, so the
        // sending flag never stays stuck.
        sending.value = false
    }
}
