/*
 * Shows a card saying no goods have been published yet. Its "去发布" action pushes the Publish screen
 * through the shared UserAppState.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcEmpty

internal class PublishEmptyItem(
    private val state: UserAppState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        NcCard {
            NcEmpty("还没有发布过货源", "去发布", onAction = { state.push(Screen.Publish) })
        }
    }
}
