/*
 * Click handler object that pushes the OrderDetail screen, built from one order's id, through the
 * shared UserAppState.
 */
package com.velvivio.app.screens

import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem

internal class OrderDetailClick(
    private val state: UserAppState,
    private val order: OrderItem,
) : () -> Unit {
    override fun invoke() {
        state.push(Screen.OrderDetail(order.id))
    }
}
