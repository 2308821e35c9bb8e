/*
 * Adapts a per-item content-type function into an index lookup over a JsonObject list.
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject

private class ItemContentTypeAtV2(private val contentType: (Any?) -> Any?, private val items: List<JsonObject>) : (Int) -> Any?
{
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
