/*
 * Shows one address as a card. The id and default flag are taken from the JSON object here and
 * then passed to AddressCardContent inside an NcCard, together with the shared list, loading,
 * error and form states.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcCard
import kotlinx.coroutines.CoroutineScope

/** Card for one address row of the address list. */
@Composable
internal fun AddressItemContent(
    a: JsonObject,
    scope: CoroutineScope,
    state: UserAppState,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    list: MutableState<List<JsonObject>>,
    editing: MutableState<JsonObject?>,
    type: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    province: MutableState<String>,
    city: MutableState<String>,
    district: MutableState<String>,
    detail: MutableState<String>,
    isDefault: MutableState<Boolean>,
    showForm: MutableState<Boolean>,
) {
    val id = JsonX.l(a, "id")
    // the backend sends isDefault either as 1 or as "true"
    val def = JsonX.i(a, "isDefault") == 1 || JsonX.s(a, "isDefault") == "true"
    // Each MutableState is passed down as the same holder, so any change made from the card is
    // seen at once by the caller's list and form.
    NcCard {
        AddressCardContent(a, def, scope, state, id, context, loading, error, list, editing, type, name, phone, province, city, district, detail, isDefault, showForm)
    }
}
