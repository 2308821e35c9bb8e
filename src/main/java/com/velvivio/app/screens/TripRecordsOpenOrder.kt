/*
 * Click handler that pushes the order detail screen for the captured order's id onto state.
 */
package com.velvivio.app.screens

import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem

/** 打开订单详情。 */
internal class TripRecordsOpenOrder(
    private val state: UserAppState,
    private val order: OrderItem,
) : () -> Unit {
    override fun invoke() {
        state.push(Screen.OrderDetail(order.id))
    }
}
