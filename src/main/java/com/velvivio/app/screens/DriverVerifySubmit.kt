/*
 * Submits the verification form: trimmed name and phone, the trimmed upper-cased ID number, and
 * every required or optional slot holding a non-blank URL. On success it toasts and calls onSaved;
 * on failure it toasts the error. saving is reset after either outcome.
 */
package com.velvivio.app.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

internal suspend fun submitVerify(
  state: UserAppState, realName: MutableState<String>, phone: MutableState<String>, idCardNo: MutableState<String>,
  photos: SnapshotStateMap<String, String>, context: Context, onSaved: () -> Unit, saving: MutableState<Boolean>,
) {
  runCatching {
    state.repo.submitVerify(
      buildMap {
        this["realName"] = realName.value.trim()
        this["phone"] = phone.value.trim()
        // For example " ab12x " is sent as "AB12X".
        this["idCardNo"] = idCardNo.value.trim().uppercase()
        (VERIFY_REQUIRED + VERIFY_OPTIONAL).forEach { (k, _) ->
          photos[k]?.takeIf { it.isNotBlank() }?.let { this[k] = it }
        }
      },
    )
  }.onSuccess {
    toast(context, "已提交，等待平台审核")
    onSaved()
  }.onFailure { toast(context, it.message ?: "提交失败") }
  saving.value = false
}
