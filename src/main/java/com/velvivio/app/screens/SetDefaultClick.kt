/*
 * A click handler that launches a coroutine which sends an update for one address with isDefault
 * set to 1, copying the other fields from its JSON object. If that succeeds, it calls
 * loadAddresses and shows a toast. If anything is thrown, it shows the message and stops.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetDefaultClick(
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val id: Long,
    private val address: JsonObject,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val list: MutableState<List<JsonObject>>,
) : () -> Unit {
    override fun invoke() = start()
    private fun start() {
        scope.launch {
            // A blank addressType is sent as PICKUP. detailAddress, contactName and contactPhone
            // are each read with an extra alternate key passed to JsonX.s.
            try {
                // 设默认：按 id 更新该地址并带上 isDefault=1
                val body = mapOf<String, Any?>(
                    "id" to id,
                    "addressType" to (JsonX.s(address, "addressType").ifBlank { "PICKUP" }),
                    "province" to JsonX.s(address, "province"),
                    "city" to JsonX.s(address, "city"),
                    "district" to JsonX.s(address, "district"),
                    "detailAddress" to JsonX.s(address, "detailAddress", "address"),
                    "contactName" to JsonX.s(address, "contactName", "name"),
                    "contactPhone" to JsonX.s(address, "contactPhone", "phone"),
                    "isDefault" to 1
                )
                state.repo.updateAddress(body)
            } catch (t: Throwable) {
                // return@launch skips both the reload and the success toast once the update has
                // failed.
                toast(context, t.message ?: "操作失败"); return@launch
            }
            loadAddresses(loading, error, state, list)
            toast(context, "已设为默认")
        }
    }
}
