/*
 * Claims one coupon when invoked by launching a coroutine that calls the repository's claimCoupon.
 * On success it toasts, switches the tab state to 1 and reloads both coupon lists through
 * loadCoupons. On failure it toasts the exception message, or a fixed fallback when the message is
 * null.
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

/**
 * Implementing () -> Unit lets an instance be passed wherever a no-argument callback is expected.
 */
internal class CouponClaimAction(
    private val c: JsonObject,
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val context: Context,
    private val tab: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val mine: MutableState<List<JsonObject>>,
    private val available: MutableState<List<JsonObject>>,
) : () -> Unit {
    override fun invoke() {
        // The id is read before launching and outside runCatching, so an exception from this
        // lookup reaches the caller instead of the failure toast.
        val id = JsonX.l(c, "id", "couponId")
        scope.launch {
            runCatching { state.repo.claimCoupon(id) }.onSuccess {
                toast(context, "领取成功，已放入「我的券」")
                tab.value = 1
                loadCoupons(loading, state, mine, available, context)
            }.onFailure { toast(context, it.message ?: "领取失败") }
        }
    }
}
