/*
 * Draws the demand at a given list index as a DemandCard that opens its detail through
 * DemandDetailAction.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem

class DemandItemContent(
    private val items: List<DemandItem>,
    private val state: UserAppState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // remember is keyed on state and item, so the click handler is rebuilt only when either
        // changes.
        DemandCard(d = item, onClick = remember(state, item) { DemandDetailAction(state, item) })
    }
}
