/*
 * Enumerates the bottom navigation tabs, pairing each with its visible label and a Material filled
 * icon.
 */
package com.velvivio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and the order of entries, from Home at 0 through
 * Profile at 4, so reordering changes any position-based lookup.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    Home("首页", Icons.Filled.Home),
    Hall("大厅", Icons.Filled.ShoppingCart),
    Orders("订单", Icons.Filled.List),
    Messages("消息", Icons.Filled.Email),
    Profile("我的", Icons.Filled.AccountCircle),
}
