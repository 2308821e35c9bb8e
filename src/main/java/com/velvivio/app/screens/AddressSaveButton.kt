/*
 * Save action for the address form. A click checks the form fields and toasts the first problem
 * found. If all checks pass, it sends a create or an update, depending on whether an address is
 * being edited. On success it closes the form and reloads the list.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AddressSaveButton(context: Context, scope: CoroutineScope, state: UserAppState, name: MutableState<String>, phone: MutableState<String>, detail: MutableState<String>, saving: MutableState<Boolean>, type: MutableState<String>, province: MutableState<String>, city: MutableState<String>, district: MutableState<String>, isDefault: MutableState<Boolean>, editing: MutableState<JsonObject?>, showForm: MutableState<Boolean>, loading: MutableState<Boolean>, error: MutableState<String?>, list: MutableState<List<JsonObject>>,) {
    // Disabled while saving is true, so a second tap cannot send another request before the first
    // ends.
    TextButton(
        enabled = !saving.value,
        onClick = {
            when {
                // Checks run in order and only the first failing one shows a toast. For example, a
                // blank name with a 10-digit phone only reports the missing contact.
                name.value.isBlank() -> context.toast("请填写联系人")
                // The length counts every character, since the phone is not trimmed before this
                // check or in the body.
                phone.value.length != 11 -> context.toast("手机号应为 11 位")
                detail.value.isBlank() -> context.toast("请填写详细地址")
                else -> {
                    // Set before the coroutine starts, so the button disables and shows its busy
                    // label right away.
                    saving.value = true
                    val body = mapOf(
                        "addressType" to type.value,
                        "province" to province.value.trim(),
                        "city" to city.value.trim(),
                        "district" to district.value.trim(),
                        "detailAddress" to detail.value.trim(),
                        "contactName" to name.value.trim(),
                        "contactPhone" to phone.value,
                        "isDefault" to if (isDefault.value) 1 else 0,
                    )
                    scope.launch {
                        runCatching {
                            // A null editing value means a new address. Otherwise the edited
                            // object's id is added to a copy of the body.
                            if (editing.value == null) state.repo.createAddress(body)
                            else state.repo.updateAddress(body + ("id" to JsonX.i(editing.value!!, "id")))
                        }.onSuccess {
                            // Editing is read again after the request, so the message follows its
                            // value at that moment.
                            context.toast(if (editing.value == null) "已添加" else "已保存")
                            showForm.value = false
                            loadAddresses(loading, error, state, list)
                        }.onFailure { context.toast(it.message ?: "保存失败") }
                        // Runs after both success and failure, because runCatching keeps the error
                        // from leaving the coroutine.
                        saving.value = false
                    }
                }
            }
        },
    ) { Text(if (saving.value) "保存中…" else "保存", color = NcColors.accentInk) }
}
