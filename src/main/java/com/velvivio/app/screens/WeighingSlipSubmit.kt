/*
 * Sends the weighing slip form to the repository as one map, turning the gross and tare text into
 * doubles, then shows the outcome in a toast. It calls onSubmitted only on success and clears
 * saving after either outcome.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast

internal suspend fun submitWeighingSlip(
    state: UserAppState,
    orderId: Long,
    slipType: MutableState<String>,
    weighType: MutableState<String>,
    gross: MutableState<String>,
    tare: MutableState<String>,
    imageUrl: MutableState<String>,
    station: MutableState<String>,
    remark: MutableState<String>,
    context: Context,
    onSubmitted: () -> Unit,
    saving: MutableState<Boolean>,
) {
    runCatching {
        state.repo.submitWeighingSlip(
            mapOf(
                "orderId" to orderId,
                "slipType" to slipType.value,
                "weighType" to weighType.value,
                "grossWeight" to (gross.value.toDoubleOrNull() ?: 0.0),
                "tareWeight" to (tare.value.toDoubleOrNull() ?: 0.0),
                "imageUrl" to imageUrl.value,
                "slipImage" to imageUrl.value,
                "weighStation" to station.value,
                "remark" to remark.value,
            ),
        )
    }.onSuccess {
        toast(context, "称重单已提交")
        // Runs after the success toast, and saving is cleared only once this returns.
        onSubmitted()
    }.onFailure { toast(context, it.message ?: "提交失败") }
    saving.value = false
}
