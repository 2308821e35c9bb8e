/*
 * Holds one vehicle's JSON and, when invoked, passes it with the editing and form-visibility
 * states to vehicleScreenOpenEdit.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class VehicleOpenEdit(
    private val v: JsonObject,
    private val editing: MutableState<JsonObject?>,
    private val showForm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vehicleScreenOpenEdit(editing, showForm, v)
    }
}
