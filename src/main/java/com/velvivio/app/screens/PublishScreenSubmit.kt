/*
 * Sends the publish form's current values to the repository as one demand map. On success it shows
 * a toast and pops the screen; on failure it toasts the error message. The `submitting` flag is
 * reset at the end.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CancellationException

/**
 * 发布货源提交
 * 包含: 提交表单数据(省市区地址/联系人/牲畜信息/车型/价格/坐标)、提交结果提示
 */
suspend fun publishScreenSubmit(
    state: UserAppState,
    photos: SnapshotStateList<String>,
    fromProvince: MutableState<String>, fromCity: MutableState<String>, fromDistrict: MutableState<String>,
    fromAddress: MutableState<String>, fromContact: MutableState<String>, fromPhone: MutableState<String>,
    toProvince: MutableState<String>, toCity: MutableState<String>, toDistrict: MutableState<String>,
    toAddress: MutableState<String>, toContact: MutableState<String>, toPhone: MutableState<String>,
    cattleType: MutableState<String>, cattleCount: MutableState<String>, cattleWeight: MutableState<String>,
    vehicleType: MutableState<String>, price: MutableState<String>, pickupTime: MutableState<String>,
    remark: MutableState<String>,
    fromLat: MutableState<Double>, fromLng: MutableState<Double>,
    toLat: MutableState<Double>, toLng: MutableState<Double>,
    context: Context, submitting: MutableState<Boolean>
) {
    // runCatching covers building the map and the repository call. CancellationException is
    // rethrown from onFailure so coroutine cancellation propagates instead of showing a toast;
    // that throw leaves the function before the final flag reset.
    runCatching {
        // Blank destination contact or phone falls back to the origin's. Numbers that fail to
        // parse become zero, e.g. cattleCount "12头" gives 0. The one price field fills both
        // estimatedPrice and finalPrice. Photos are joined with commas, and status is always
        // "PUBLISHED".
        val data = mapOf(
            "fromProvince" to fromProvince.value, "fromCity" to fromCity.value, "fromDistrict" to fromDistrict.value, "fromAddress" to fromAddress.value,
            "fromContact" to fromContact.value, "fromPhone" to fromPhone.value,
            "toProvince" to toProvince.value, "toCity" to toCity.value, "toDistrict" to toDistrict.value, "toAddress" to toAddress.value,
            "toContact" to toContact.value.ifBlank { fromContact.value },
            "toPhone" to toPhone.value.ifBlank { fromPhone.value },
            "cattleType" to cattleType.value, "cattleCount" to (cattleCount.value.toIntOrNull() ?: 0), "cattleWeight" to (cattleWeight.value.toDoubleOrNull() ?: 0.0),
            "vehicleType" to vehicleType.value, "estimatedPrice" to (price.value.toDoubleOrNull() ?: 0.0), "finalPrice" to (price.value.toDoubleOrNull() ?: 0.0),
            "pickupTime" to pickupTime.value, "remark" to remark.value, "status" to "PUBLISHED",
            "photos" to photos.joinToString(","),
            "fromLat" to fromLat.value, "fromLng" to fromLng.value, "toLat" to toLat.value, "toLng" to toLng.value
        )
        // The call's return value is ignored; only whether it throws decides success or failure.
        state.repo.createDemand(data)
    }.onSuccess { toast(context, "货源已发布"); state.pop() }
        .onFailure { if (it is CancellationException) throw it; toast(context, it.message ?: "发布失败") }
    // Runs after either outcome, so the submit flag is cleared even when createDemand throws; a
    // cancelled submit (the screen left) ends here.
    submitting.value = false
}
