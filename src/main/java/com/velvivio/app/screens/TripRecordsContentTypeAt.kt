/*
 * Maps an index to contentType applied to the item there in items.
 */
package com.velvivio.app.screens

internal class TripRecordsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
