/*
 * Draws one lazy-list row for the OrderItem at the list index it is given, as the content function
 * the list calls with scope, index, composer and change flags. Unless scope and index both read as
 * unchanged while the composer can skip, it fetches the item, remembers a click handler built from
 * state and that item, and hands both to OrderRow through orderRowCall.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem

class OrderItemContentV2(
    private val items: List<OrderItem>,
    private val state: UserAppState
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemsScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 2 and 4 report the scope as same or changed, and 16 and 32 do the same for index;
        // each pair is asked of the composer only when the caller sent zero there.
        var dirty: Int = changed
        if ((changed and 6) == 0) {
            dirty = dirty or
                if (composer.changed(itemsScope)) {
                    4
                } else {
                    2
                }
        }
        if ((changed and 48) == 0) {
            dirty = dirty or
                if (composer.changed(index)) {
                    32
                } else {
                    16
                }
        }
        // Skip when neither the scope nor the index changed.
        if ((dirty and 147) != 146 || !composer.skipping) {
            // Example: caller flags 0, a changed scope and the same index give 4 or 16 = 20, and
            // 20 and 147 is 16, so the row is redrawn.
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Index must be inside items.
            val item: OrderItem = items[index]
            composer.startReplaceGroup(-2135016255)
            sourceInformation(composer, "C*235@10829L40,235@10817L52:Home.kt#26bujl")
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):Home.kt#9igjgp")
            // Remembers the click handler per state and item.
            val invalid: Boolean = composer.changedInstance(state) or composer.changedInstance(item)
            var value: Any? = composer.rememberedValue()
            // A different state or item instance rebuilds the handler, so clicks refer to the
            // current order.
            if (invalid || value === Composer.Empty) {
                value = OrderDetailClick(state, item)
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = value as () -> Unit
            composer.endReplaceGroup()
            // Zero changed flags report no argument as known to be unchanged.
            orderRowCall(item, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

// OrderRow in its compiled calling form (composer and changed flags as trailing arguments).
@Suppress("UNCHECKED_CAST")
private val orderRowCall = (@Composable { o: OrderItem, onClick: () -> Unit -> OrderRow(o, onClick) })
    as Any as (OrderItem, () -> Unit, Composer, Int) -> Unit
