/*
 * Draws the order at a given list index as an OrderRow whose click opens that order's detail.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem

class OrderItemContent(
    private val items: List<OrderItem>,
    private val state: UserAppState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The remembered OrderDetailClick is reused until state or item changes.
        OrderRow(item, remember(state, item) { OrderDetailClick(state, item) })
    }
}
