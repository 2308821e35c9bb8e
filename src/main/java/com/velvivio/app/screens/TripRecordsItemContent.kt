/*
 * Shows the order at a list index as a TripRow, with a click handler kept across recompositions.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem

// Item content of the trip records list: one TripRow per order.
class TripRecordsItemContent(
    private val items: List<OrderItem>,
    private val state: UserAppState,
) {

    @Composable
    operator fun invoke(parent: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // The handler is rebuilt only when the state or the order changes.
        val onClick = remember(state, item) { TripRecordsOpenOrder(state, item) }
        TripRow(o = item, onClick = onClick)
    }
}
