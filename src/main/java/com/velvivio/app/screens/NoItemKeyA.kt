/*
 * Function that returns null for any item passed to it.
 */
package com.velvivio.app.screens

object NoItemKeyA : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
