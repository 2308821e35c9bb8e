/*
 * Maps an index to key applied to the item there in items.
 */
package com.velvivio.app.screens

internal class TripRecordsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
