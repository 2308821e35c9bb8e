package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The lambda-named getters here only unwrap the current value of a MutableState.
 */
private fun statementScreenLambda56(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value

private fun statementScreenLambda59(state: MutableState<Boolean>): Boolean = state.value

private fun setStatementLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun statementScreenLambda62(state: MutableState<String>): String = state.value

private fun statementScreenLambda65(state: MutableState<JsonObject?>): JsonObject? = state.value

suspend fun statementScreenLoad(loading: MutableState<Boolean>, err: MutableState<String>, appState: UserAppState, rows: MutableState<List<JsonObject>>) {
    // The loading flag is raised and the error text emptied before the request, so a retry shows
    // no stale message while it runs.
    setStatementLoading(loading, true)
    setStatementError(err, "")
    // runCatching turns any exception from the repository call into a failed Result instead of
    // letting it escape.
    val result: Result<Pair<List<JsonObject>, Int>> = runCatching { 
        appState.repo.statements(1)
     }
    result.onSuccess { 
        // Only the list half of the pair is passed on; on failure the rows keep their earlier
        // value.
        setStatementRows(rows, it.first)
     }
    val e = result.exceptionOrNull()
    if (e != null) {
        // A fixed message is used when the exception has none.
        setStatementError(err, (e.message ?: "\u52a0\u8f7d\u5931\u8d25"))
    }
    // This runs after either outcome, so loading is lowered on success and on failure.
    setStatementLoading(loading, false)
}

private fun reloadStatements(scope: CoroutineScope, loading: MutableState<Boolean>, err: MutableState<String>, appState: UserAppState, rows: MutableState<List<JsonObject>>) {
    // Returns at once; the states change later from the launched coroutine.
    scope.launch { statementScreenLoad(loading, err, appState, rows)
     }
}
