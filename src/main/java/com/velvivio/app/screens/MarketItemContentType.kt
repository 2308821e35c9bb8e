/*
 * Turns an item-based content-type function into one that looks items up by index.
 */
package com.velvivio.app.screens

class MarketItemContentType(
    private val contentType: (kotlin.Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(
        items.get(index)
    )
}
