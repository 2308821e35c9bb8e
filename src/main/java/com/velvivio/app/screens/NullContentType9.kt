/*
 * Returns null whatever it receives; INSTANCE holds a single shared instance.
 */
package com.velvivio.app.screens

class NullContentType9 : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullContentType9()
    }
}
