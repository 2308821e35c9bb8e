/*
 * Holds four state references so that invoking the object runs the suspending loadAddresses with
 * them, as the click handlers below do.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

private class AddressLoader(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val state: UserAppState,
    private val list: MutableState<List<JsonObject>>,
) {
    suspend operator fun invoke() {
        loadAddresses(loading, error, state, list)
    }
}
