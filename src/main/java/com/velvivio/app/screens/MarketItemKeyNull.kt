/*
 * A content-type function that returns null for every item it receives.
 */
package com.velvivio.app.screens

object MarketItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
