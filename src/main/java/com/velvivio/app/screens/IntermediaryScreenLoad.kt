/*
 * Loads an intermediary home screen's stats and invite code into Compose states. The private
 * function does the work. IntermediaryScreenLoad binds the five states so invoke needs no
 * arguments, loadIntermediary builds a new one on each call, and retryLoad launches that on a
 * scope for a click.
 */
package com.velvivio.app.screens

import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import kotlinx.coroutines.launch

private suspend fun intermediaryScreenLoad(
    loadingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String>,
    state: UserAppState,
    statsState: androidx.compose.runtime.MutableState<JsonObject>,
    codeState: androidx.compose.runtime.MutableState<String>,
) {
    loadingState.value = true
    errorState.value = ""
    try {
        // The two calls run in order. If intermediaryHome throws, inviteCode is never called and
        // both old values stay. If only inviteCode throws, the new stats remain beside the old
        // code and the error holds the second call's message.
        statsState.value = state.repo.intermediaryHome()
        codeState.value = state.repo.inviteCode()
    } catch (t: Throwable) {
        errorState.value = t.message ?: "加载失败"
    } finally {
        // The flag is reset however the call ends: success, failure or cancellation.
        loadingState.value = false
    }
}

internal class IntermediaryScreenLoad(
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String>,
    private val state: UserAppState,
    private val statsState: androidx.compose.runtime.MutableState<JsonObject>,
    private val codeState: androidx.compose.runtime.MutableState<String>,
) {
    suspend fun invoke() = intermediaryScreenLoad(loadingState, errorState, state, statsState, codeState)
}

/** Loads the home stats and the invite code into the screen's states. */
internal suspend fun loadIntermediary(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    state: UserAppState,
    stats: androidx.compose.runtime.MutableState<JsonObject>,
    inviteCode: androidx.compose.runtime.MutableState<String>,
) = IntermediaryScreenLoad(loading, error, state, stats, inviteCode).invoke()

/** The same load, started on [scope] from a click. */
internal fun retryLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    state: UserAppState,
    stats: androidx.compose.runtime.MutableState<JsonObject>,
    inviteCode: androidx.compose.runtime.MutableState<String>,
) {
    // Returns at once; the load runs in the launched coroutine, and its outcome shows only through
    // the states.
    scope.launch { loadIntermediary(loading, error, state, stats, inviteCode) }
}
