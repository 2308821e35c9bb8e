/*
 * Draws the same "取消" (cancel) text in the secondary colour as a RowScope lambda for a button's
 * content.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val OrdersCancelLabelAgain: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text = "取消",
        color = com.velvivio.core.ui.NcColors.textSecondary,
    )
}
