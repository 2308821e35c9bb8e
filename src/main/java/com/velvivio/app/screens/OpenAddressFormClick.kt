/*
 * A click handler that, when invoked, passes the form's state holders and its bound address to
 * openForm. It keeps no state beyond these references, so each list item can hold its own
 * instance.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class OpenAddressFormClick(
    private val address: JsonObject,
    private val editing: MutableState<JsonObject?>,
    private val type: MutableState<String>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val province: MutableState<String>,
    private val city: MutableState<String>,
    private val district: MutableState<String>,
    private val detail: MutableState<String>,
    private val isDefault: MutableState<Boolean>,
    private val showForm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = open()
    private fun open() {
        // The arguments are positional, so this order has to follow openForm's parameter list,
        // with the address last.
        openForm(
            editing, type, name, phone, province, city, district, detail, isDefault, showForm,
            address,
        )
    }
}
