/*
 * Adapts a per-item content-type function to index form, giving contentType(items[index]).
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject

internal class WalletItemsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<JsonObject>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
            return contentType(items[index])
        }
}
