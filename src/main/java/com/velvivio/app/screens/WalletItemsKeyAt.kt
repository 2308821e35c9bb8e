/*
 * Adapts a per-item key function to index lookup, giving key(items[index]) for an index.
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject

internal class WalletItemsKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<JsonObject>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
            return key(items[index])
        }
}
