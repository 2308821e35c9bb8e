/*
 * Submit text "提交" in accent ink, as a RowScope lambda for a button's content.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val SubmitLabel: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text = "提交",
        color = com.velvivio.core.ui.NcColors.accentInk,
    )
}
