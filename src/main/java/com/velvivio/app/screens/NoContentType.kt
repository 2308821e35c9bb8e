package com.velvivio.app.screens

// Default content type for list items: none.
object NoContentType : Function1<Any?, Void?> {
  /**
   * Every item, whatever its value, yields null.
   */
  override fun invoke(item: Any?): Void? = null
}
