package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.app.data.ProfileInfo

// 认证页数据加载：资料、证书、认证状态
suspend fun verifyScreenLoad(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    state: UserAppState,
    profile: MutableState<ProfileInfo?>,
    certs: MutableState<List<JsonObject>>,
    verify: MutableState<JsonObject?>,
) = verifyLoad(loading, error, state, profile, certs, verify)

/**
 * Clears the error, then fetches the profile and the certificate list; a failing call sets the
 * error. For a DRIVER role, matched case-insensitively, the verify status is fetched as well, and a
 * failed status call keeps the previous one. loading goes false once every call has finished.
 */
suspend fun verifyLoad(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    state: UserAppState,
    profile: MutableState<ProfileInfo?>,
    certs: MutableState<List<JsonObject>>,
    verify: MutableState<JsonObject?>,
) {
    loading.value = true
    error.value = ""
    runCatching { profile.value = state.repo.profile(); certs.value = state.repo.healthCerts() }
        .onFailure { error.value = it.message ?: "加载失败，请下拉重试" }
    // 司机账号认证状态（实名+证件的联动总状态）
    if (state.role.equals("DRIVER", ignoreCase = true)) runCatching { state.repo.verifyInfo() }.onSuccess { verify.value = it }
    loading.value = false
}
