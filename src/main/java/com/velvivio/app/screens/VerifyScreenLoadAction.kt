/*
 * Holds the screen's shared load-state holders so one suspend call can reload verification data,
 * passing every holder to verifyScreenLoad unchanged.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.app.data.ProfileInfo

/** 载入审核数据的操作类 */
class VerifyScreenLoadAction(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val state: UserAppState,
    private val profile: MutableState<ProfileInfo?>,
    private val certs: MutableState<List<JsonObject>>,
    private val verify: MutableState<JsonObject?>
) {
    /**
     * Must be called from a coroutine.
     */
    suspend operator fun invoke() {
        verifyScreenLoad(loading, error, state, profile, certs, verify)
    }
}
