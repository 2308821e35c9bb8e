/*
 * Wraps the set-default action for one vehicle id as a plain () -> Unit, so it can be passed as a
 * click handler, and each invocation launches its work in the supplied scope.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SetDefaultVehicleLauncher(
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val id: Long,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val list: MutableState<List<JsonObject>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // runCatching sends any repository exception to onFailure, whose toast shows its
            // message or a fixed fallback.
            runCatching { state.repo.setDefaultVehicle(id) }.onSuccess {
                // The list is refreshed only after a successful call, before the confirmation
                // toast.
                vehicleScreenLoad(loading, error, state, list)
                toast(context, "已设为默认")
            }.onFailure { toast(context, it.message ?: "操作失败") }
        }
    }
}
