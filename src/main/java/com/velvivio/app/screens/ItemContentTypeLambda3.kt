/*
 * Returns contentType applied to the item at a given list index.
 */
package com.velvivio.app.screens

class ItemContentTypeLambda3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
