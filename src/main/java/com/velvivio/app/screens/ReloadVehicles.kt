package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState

/**
 * Same as loadVehicles: a direct pass-through to vehicleScreenLoad.
 */
suspend fun reloadVehicles(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    state: UserAppState,
    list: MutableState<List<JsonObject>>,
) = vehicleScreenLoad(loading, error, state, list)
