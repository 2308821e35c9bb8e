/*
 * Suspending entry point that hands its loading flag, error text, app state and vehicle list
 * unchanged to vehicleScreenLoad.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

suspend fun loadVehicles(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    state: UserAppState,
    list: MutableState<List<JsonObject>>,
) = vehicleScreenLoad(loading, error, state, list)
