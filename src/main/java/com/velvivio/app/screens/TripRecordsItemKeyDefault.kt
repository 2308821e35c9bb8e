/*
 * Key function that ignores its argument and always returns null.
 */
package com.velvivio.app.screens

internal object TripRecordsItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
