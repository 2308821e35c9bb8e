/*
 * Gives the lazy list a key for items[index] by applying key to it.
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject

class InviteItemKey(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
