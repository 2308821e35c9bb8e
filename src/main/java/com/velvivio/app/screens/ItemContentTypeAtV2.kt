package com.velvivio.app.screens

import com.google.gson.JsonObject

private class ItemContentTypeAtV2(private val contentType: (Any?) -> Any?, private val items: List<JsonObject>) : (Int) -> Any?
{
  /**
   * Applies contentType to items[index], which may return null.
   */
  override fun invoke(index: Int): Any? {
    val list: List<JsonObject> = items
    return contentType(list[index])
  }
}
