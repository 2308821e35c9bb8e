/*
 * Key function that returns null for every item it is given.
 */
package com.velvivio.app.screens

internal object WalletItemsDefaultKey : Function1<Any?, Nothing?> {
        override fun invoke(item: Any?): Nothing? {
            return null
        }
    }
