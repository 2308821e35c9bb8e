/*
 * A per-item function that returns null for every item, whatever its input.
 */
package com.velvivio.app.screens

private object ItemsDefaultKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
