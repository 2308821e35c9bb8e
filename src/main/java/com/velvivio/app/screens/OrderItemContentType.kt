/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.velvivio.app.screens

class OrderItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
