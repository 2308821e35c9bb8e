/*
 * Shows a text button that confirms delivery of order `id`. Tapping it closes the confirmation by
 * clearing `showConfirm`, then starts a coroutine in `scope` that calls
 * `state.repo.confirmDelivery` with a price read from `detail`. On success it shows a toast and
 * reloads the order into the shared `detail`, `timeline`, `fee` and `review` states. On failure it
 * shows the error in a toast.
 */
package com.velvivio.app.screens

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrderDetailConfirmButton(
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val id: Long,
    private val context: Context,
    private val showConfirm: MutableState<Boolean>,
    private val detail: MutableState<JsonObject>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val timeline: MutableState<List<JsonObject>>,
    private val fee: MutableState<JsonObject>,
    private val review: MutableState<JsonObject>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = {
                showConfirm.value = false
                scope.launch {
                    // `runCatching` catches any exception from the repository call, so a failed
                    // request ends in `onFailure` and does not crash the coroutine.
                    runCatching {
                        state.repo.confirmDelivery(id, JsonX.d(detail.value, "price", "totalPrice"))
                    }.onSuccess {
                        toast(context, "已确认收货")
                        // This full reload is what makes the new status appear in the timeline and
                        // detail, because the confirm call's result is not used.
                        loadOrderDetail(loading, error, state, id, detail, timeline, fee, review)
                    }.onFailure { toast(context, it.message ?: "操作失败") }
                }
            },
            content = { Text("确认收货", color = NcColors.danger, fontWeight = FontWeight.SemiBold) },
        )
    }
}
