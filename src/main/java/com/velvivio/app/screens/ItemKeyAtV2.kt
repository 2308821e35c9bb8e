package com.velvivio.app.screens

import com.google.gson.JsonObject

private class ItemKeyAtV2(private val key: (Any?) -> Any, private val items: List<JsonObject>) : (Int) -> Any
{
  // Applies key to items[index]; index must lie within items.
  override fun invoke(index: Int): Any {
    val list: List<JsonObject> = items
    return key(list[index])
  }
}
