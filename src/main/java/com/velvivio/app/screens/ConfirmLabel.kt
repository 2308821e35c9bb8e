/*
 * Draws "确认" (confirm) in accent ink as a RowScope lambda, the content type Material 3 buttons
 * accept.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val ConfirmLabel: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text = "确认",
        color = com.velvivio.core.ui.NcColors.accentInk,
    )
}
