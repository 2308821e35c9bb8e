/*
 * Renders one coupon as a card. invoke takes a list index, looks up that JSON object and passes it
 * to couponCardContent inside an NcCard, together with the shared coroutine scope, app state,
 * context and the tab, loading and coupon-list states.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.NcCard
import kotlinx.coroutines.CoroutineScope

internal class CouponItemContent(
    private val items: List<JsonObject>,
    private val coroutineScope: CoroutineScope,
    private val state: UserAppState,
    private val context: Context,
    private val tab: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val mine: MutableState<List<JsonObject>>,
    private val available: MutableState<List<JsonObject>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        i: Int
    ) {
        // i must lie within the bounds of items; otherwise List indexing throws
        // IndexOutOfBoundsException.
        val item = items[i]
        NcCard {
            couponCardContent(item, coroutineScope, state, context, tab, loading, mine, available)
        }
    }
}
