package com.velvivio.app.screens

/**
 * Default per-item lambda for a lazy `items` call: maps every item to `null`.
 */
private class ItemDefaultKey : (Any?) -> Any? {
    /**
     * A null result means this lambda supplies no custom value for any item.
     */
    override fun invoke(item: Any?): Any? = null
}
