/*
 * Adapts an item content-type function so it takes a list index.
 */
package com.velvivio.app.screens

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
