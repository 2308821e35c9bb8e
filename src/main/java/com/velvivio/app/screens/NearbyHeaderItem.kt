/*
 * Draws a list header row with a title and a tappable link that switches the shared app state to
 * the hall tab.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvivio.app.Tab
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle

internal class NearbyHeaderItem(private val state: UserAppState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the title take all leftover width, which pushes the link to the row's
            // end.
            Text("附近货源", style = NcTextStyle.h2, modifier = Modifier.weight(1f))
            // A tap only changes the selected tab; it pushes no screen.
            Text("查看全部", fontSize = NcText.sm, color = NcColors.accentInk, modifier = Modifier.clickable { state.tab = Tab.Hall })
        }
    }
}
