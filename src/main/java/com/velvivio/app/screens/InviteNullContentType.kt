package com.velvivio.app.screens

import com.google.gson.JsonObject

/** Default content type for invite list items: none. */
object InviteNullContentType : (JsonObject) -> Any? {
    /**
     * Ignores the item, so every invite reports the same null type.
     */
    override fun invoke(item: JsonObject): Any? = null
}
