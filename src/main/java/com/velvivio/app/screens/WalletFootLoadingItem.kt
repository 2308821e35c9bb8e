/*
 * Renders the wallet list footer and ties loading to it: the footer reflects the shared
 * loading-more flag and the loaded count versus total, and a WalletLoadEffect built over the same
 * shared states runs as a launched effect.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.NcFootLoading

/** 流水列表底部加载脚：已加载条数或总数变化时重新执行 [WalletLoadEffect]。 */
internal class WalletFootLoadingItem(
    private val state: UserAppState,
    private val context: Context,
    private val loadingMore: MutableState<Boolean>,
    private val list: MutableState<List<JsonObject>>,
    private val total: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val page: MutableState<Int>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        item.apply {
            // The second argument is true once the loaded rows reach the total, e.g. 20 of 20, and
            // also for an empty list with a total of 0.
            NcFootLoading(
                loadingMore.value,
                list.value.size >= total.value,
            )
        }
        // Remembered on state and context only, so one WalletLoadEffect instance survives
        // recompositions.
        val loadEffect = remember(state, context) {
            WalletLoadEffect(list, total, loadingMore, loading, refreshing, error, page, state, context)
        }
        LaunchedEffect(
            list.value.size,
            total.value,
            loadEffect,
        )
    }
}
