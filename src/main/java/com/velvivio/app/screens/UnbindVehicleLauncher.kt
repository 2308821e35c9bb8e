/*
 * Wraps the unbind action for one vehicle id as a () -> Unit callback; each call launches a
 * coroutine in the given scope that unbinds through the repository.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UnbindVehicleLauncher(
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
            // Exceptions from unbindVehicle are caught here and toasted instead of escaping the
            // launched coroutine.
            runCatching { state.repo.unbindVehicle(id) }.onSuccess {
                // Reloading into the shared list state drops the unbound vehicle only after
                // success.
                vehicleScreenLoad(loading, error, state, list)
                toast(context, "已解绑")
            }.onFailure { toast(context, it.message ?: "解绑失败") }
        }
    }
}
