/*
 * Suspending wrapper that passes the loading and error flags, app state, order id and four result
 * holders unchanged, in the same order, to loadOrderDetail.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

suspend fun loadOrderDetailEffect(loading: MutableState<Boolean>, error: MutableState<String>, state: UserAppState, id: Long, detail: MutableState<JsonObject>, timeline: MutableState<List<JsonObject>>, fee: MutableState<JsonObject>, review: MutableState<JsonObject>): Unit {
        loadOrderDetail(loading, error, state, id, detail, timeline, fee, review)
}
