package com.velvivio.core.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText

/**
 * Each label is one lambda held by this object, so every use shares the same instance. Both show
 * small tertiary-coloured text.
 */
internal object UpdateSheetLabels {
    // "稍后再说" label for a TextButton in the update sheet.
    internal val remindLaterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "稍后再说", color = NcColors.textTertiary, fontSize = NcText.sm)
    }

    // "稍后安装" label for a TextButton in the update sheet.
    internal val installLaterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "稍后安装", color = NcColors.textTertiary, fontSize = NcText.sm)
    }
}
