/*
 * Gives the lazy list the content type of items[index] through contentType.
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject

class InviteItemContentType(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
