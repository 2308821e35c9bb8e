/*
 * Loads invite records into a list state while keeping the loading and error states in step.
 * InviteScreenLoad binds the three states and the app state so invoke takes no arguments.
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import kotlinx.coroutines.CancellationException

private suspend fun inviteScreenLoad(
    loadingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    state: UserAppState,
    listState: androidx.compose.runtime.MutableState<List<JsonObject>>,
) {
    loadingState.value = true
    errorState.value = null
    try {
        listState.value = state.repo.inviteRecords(1).first
    } catch (t: Throwable) {
        // Cancellation is rethrown rather than shown as an error, so a cancelled coroutine stops
        // while finally still clears loading.
        if (t is CancellationException) throw t
        errorState.value = t.message ?: "加载失败"
    } finally {
        loadingState.value = false
    }
}

internal class InviteScreenLoad(
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val state: UserAppState,
    private val listState: androidx.compose.runtime.MutableState<List<JsonObject>>,
) {
    suspend fun invoke() = inviteScreenLoad(loadingState, errorState, state, listState)
}
