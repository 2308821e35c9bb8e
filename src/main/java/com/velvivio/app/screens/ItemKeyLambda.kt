package com.velvivio.app.screens

/**
 * A `(Int) -> Any` lambda that resolves the index to `items[index]` and applies
 * the user's key lambda to that item.
 */
private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within items, and the returned key should be unique per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
