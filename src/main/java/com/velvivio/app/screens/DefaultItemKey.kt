/*
 * Maps any item, null included, to a null key.
 */
package com.velvivio.app.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
