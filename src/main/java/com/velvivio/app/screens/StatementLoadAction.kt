/*
 * Loads the statement list by passing its four holders unchanged, in the same order, to
 * statementScreenLoad.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

/** 加载对账单列表。 */
internal suspend fun statementLoadAction(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    state: UserAppState,
    list: MutableState<List<JsonObject>>,
) {
    statementScreenLoad(loading, error, state, list)
}
