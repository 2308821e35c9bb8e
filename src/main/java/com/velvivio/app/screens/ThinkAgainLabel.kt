/*
 * Draws "再想想" (think again) in the secondary colour, the colour these files give dismissive
 * labels, as RowScope button content.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val ThinkAgainLabel: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text = "再想想",
        color = com.velvivio.core.ui.NcColors.textSecondary,
    )
}
