/*
 * Maps a list position to key(items[index]), adapting a per-item key function to indices.
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject

private class ItemKeyAtV2(private val key: (Any?) -> Any, private val items: List<JsonObject>) : (Int) -> Any
{
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
