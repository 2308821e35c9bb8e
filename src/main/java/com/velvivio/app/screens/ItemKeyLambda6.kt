/*
 * Maps a list index to the key of the item stored there.
 */
package com.velvivio.app.screens

class ItemKeyLambda6<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
