/*
 * Sends an edited demand to the repository, built from the item's raw data, its id, the price and
 * the four edit fields, then reports the result with a toast. On success the edit dialog is closed
 * and the detail is reloaded; on failure the exception message, or a fallback text, is shown.
 */
package com.velvivio.app.screens

import android.content.Context

import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.core.ui.toast

/** 保存货源编辑 + 回执。 */
suspend fun saveDemandDetailEdit(
    state: UserAppState, item: DemandItem, price: Double,
    editPickup: androidx.compose.runtime.MutableState<String>,
    editContact: androidx.compose.runtime.MutableState<String>,
    editPhone: androidx.compose.runtime.MutableState<String>,
    editRemark: androidx.compose.runtime.MutableState<String>,
    context: Context,
    showEdit: androidx.compose.runtime.MutableState<Boolean>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    id: Long,
    demand: androidx.compose.runtime.MutableState<DemandItem?>,
    savingEdit: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        state.repo.updateDemand(
            buildDemandUpdateBody(item.raw, item.id, price, editPickup.value, editContact.value, editPhone.value, editRemark.value)
        )
    }.onSuccess { context.toast("已保存"); showEdit.value = false; loadDemandDetail(loading, error, state, id, demand) }
        .onFailure { context.toast(it.message ?: "保存失败") }
    // This runs after the toast and any reload, so savingEdit stays true while the reload is in
    // progress.
    savingEdit.value = false
}
