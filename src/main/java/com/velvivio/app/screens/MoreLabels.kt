/*
 * Groups two RowScope button-label lambdas in one object: cancel in the secondary colour and close
 * in accent ink.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Both members are vals on an object, so each lambda is built once when the object initialises and
 * reused on every access.
 */
object MoreLabels {
    /** Dismiss button label. */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "取消",
            color = com.velvivio.core.ui.NcColors.textSecondary,
        )
    }

    /** Close button label. */
    val closeLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "关闭",
            color = com.velvivio.core.ui.NcColors.accentInk,
        )
    }
}
