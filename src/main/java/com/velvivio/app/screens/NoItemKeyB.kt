package com.velvivio.app.screens

/**
 * Same behaviour as NoItemKeyA: every item yields null.
 */
object NoItemKeyB : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
