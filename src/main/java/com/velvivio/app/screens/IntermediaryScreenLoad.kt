package com.velvivio.app.screens

import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

private suspend fun intermediaryScreenLoad(
    loadingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    state: UserAppState,
    statsState: androidx.compose.runtime.MutableState<JsonObject?>,
    codeState: androidx.compose.runtime.MutableState<String?>,
) {
    // Stats and code share one loading flag, so it stays set until the invite code step has also
    // finished.
    loadingState.value = true
    errorState.value = null
    try {
        statsState.value = state.repo.myIntermediaryStats()
        val saasId = statsState.value?.get("saas_id")
        // Gson gives Kotlin null for a missing key and JsonNull for an explicit null, so both are
        // checked before asking for a code.
        if (saasId != null && saasId.isJsonNull.not()) {
            // A failed listing counts as "no active code" and falls through to creating one.
            val mine = runCatching { state.repo.myIntermediaryInviteCodes("saas").activeCodeString() }.getOrNull()
            codeState.value = mine ?: state.repo.createIntermediaryInviteCode("saas").get("code")?.asString
        }
    } catch (t: Throwable) {
        errorState.value = t.message ?: "加载失败"
    } finally {
        loadingState.value = false
    }
}

internal class IntermediaryScreenLoad(
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val state: UserAppState,
    private val statsState: androidx.compose.runtime.MutableState<JsonObject?>,
    private val codeState: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun invoke() = intermediaryScreenLoad(loadingState, errorState, state, statsState, codeState)
}
