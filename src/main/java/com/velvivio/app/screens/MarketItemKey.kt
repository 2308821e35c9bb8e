/*
 * Turns an item-based key function into one that looks items up by index.
 */
package com.velvivio.app.screens

class MarketItemKey(
    private val key: (kotlin.Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(
        items.get(index)
    )
}
