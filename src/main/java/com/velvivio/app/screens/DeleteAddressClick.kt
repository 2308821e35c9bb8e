/*
 * A click handler that launches a coroutine in the given scope when invoked. The coroutine deletes
 * the address with this id, then calls loadAddresses with the shared states and shows a
 * confirmation toast.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAddressClick(
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val id: Long,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val list: MutableState<List<JsonObject>>,
) : () -> Unit {
    override fun invoke() = start()
    private fun start() {
        scope.launch {
            // Any throwable shows its message, or a fallback text, and ends the coroutine, so no
            // reload follows.
            try { state.repo.deleteAddress(id) } catch (t: Throwable) { toast(context, t.message ?: "删除失败"); return@launch }
            loadAddresses(loading, error, state, list)
            toast(context, "已删除")
        }
    }
}
