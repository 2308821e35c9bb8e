/*
 * Draws the same "确认" (confirm) text in accent ink as a RowScope lambda for a button's content.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val ConfirmLabelAgain: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text = "确认",
        color = com.velvivio.core.ui.NcColors.accentInk,
    )
}
