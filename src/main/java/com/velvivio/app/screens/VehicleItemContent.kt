/*
 * Renders one row of a lazy vehicle list. The invoke operator is called once per index. It casts
 * the entry at that index to a JsonObject, reads its "id" field, and passes the entry together
 * with the screen's shared state holders to VehicleCardContent inside an NcCard.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcCard
import kotlinx.coroutines.CoroutineScope

// Row content of the vehicle list: one card per vehicle entry.
internal class VehicleItemContent(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val userState: UserAppState,
    private val context: Context,
    private val editing: MutableState<JsonObject?>,
    private val showForm: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val list: MutableState<List<JsonObject>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, and the entry must be a JsonObject; otherwise this line
        // throws.
        val item = items[index] as JsonObject
        val id = JsonX.l(item, "id")
        NcCard {
            // The same MutableState objects are passed along, so any writes the card makes are
            // seen by every other reader of that state.
            VehicleCardContent(
                item,
                coroutineScope,
                userState,
                id,
                context,
                loading,
                error,
                editing,
                showForm,
                list
            )
        }
    }
}
