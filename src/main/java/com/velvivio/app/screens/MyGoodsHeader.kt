/*
 * Draws the header row above the user's goods. It shows a title chosen by role and a small
 * accent-coloured "全部" link that switches the app to the Orders tab.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

internal class MyGoodsHeader(
    private val state: UserAppState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The role check ignores case, and any other role gets the second title. weight(1f)
            // lets the title take the spare width, so the link sits at the row's end.
            Text(if (state.role.equals("INTERMEDIARY", true)) "名下货源" else "我的货源", modifier = Modifier.weight(1f), style = NcTextStyle.h2)
            Text(
                "全部",
                fontSize = NcText.sm,
                color = NcColors.accentInk,
                modifier = Modifier.clickable { state.tab = Tab.Orders },
            )
        }
    }
}
