/*
 * Builds a row of three quick-action buttons, chosen by the user's role in the shared app state.
 * Each button either switches the selected tab or pushes a screen onto the navigation stack. Equal
 * weights split the row width evenly among the three.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier

import com.velvivio.app.Screen
import com.velvivio.app.Tab
import com.velvivio.app.UserAppState

internal class QuickActionsRowItem(private val state: UserAppState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Uppercasing makes the match case-insensitive, so "driver" and "Driver" both select
            // the driver actions.
            val role = state.role.uppercase()
            if (role == "DRIVER") {
                QuickAction("订单大厅", Icons.Filled.ShoppingCart, Modifier.weight(1f)) { state.tab = Tab.Hall }
                QuickAction("我的订单", Icons.Filled.List, Modifier.weight(1f)) { state.tab = Tab.Orders }
                QuickAction("牛价行情", Icons.Filled.Star, Modifier.weight(1f)) { state.push(Screen.Market) }
            } else if (role == "DEMANDER") {
                QuickAction("发布货源", Icons.Filled.Add, Modifier.weight(1f)) { state.push(Screen.Publish) }
                QuickAction("我的订单", Icons.Filled.List, Modifier.weight(1f)) { state.tab = Tab.Orders }
                QuickAction("牛价行情", Icons.Filled.Star, Modifier.weight(1f)) { state.push(Screen.Market) }
            } else {
                QuickAction("中介工作台", Icons.Filled.Star, Modifier.weight(1f)) { state.push(Screen.Intermediary) }
                QuickAction("邀请记录", Icons.Filled.List, Modifier.weight(1f)) { state.push(Screen.Invites) }
                QuickAction("对账单", Icons.Filled.ShoppingCart, Modifier.weight(1f)) { state.push(Screen.Statements) }
            }
        }
    }
}
