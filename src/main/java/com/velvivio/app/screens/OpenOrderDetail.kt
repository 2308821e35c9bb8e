/*
 * A no-argument callback that pushes the detail screen for this order's id onto appState.
 */
package com.velvivio.app.screens

import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem

internal class OpenOrderDetail(private val appState: UserAppState, private val order: OrderItem) : Function0<Unit> {
    override fun invoke() {
        appState.push(Screen.OrderDetail(order.id))
    }
}
