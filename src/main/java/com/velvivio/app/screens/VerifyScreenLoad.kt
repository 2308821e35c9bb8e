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
