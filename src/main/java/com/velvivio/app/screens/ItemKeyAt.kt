/*
 * Adapts an item key function so it looks items up by index.
 */
package com.velvivio.app.screens

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
