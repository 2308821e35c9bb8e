/*
 * Renders a small tertiary-coloured line with the record count taken from total.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText

/**
 * The count comes from walletScreenTotal each time this item composes.
 */
fun walletTotalItem(total: MutableState<Int>): @Composable LazyItemScope.() -> Unit = {
    Text(
        "共 ${walletScreenTotal(total)} 笔",
        color = NcColors.textTertiary,
        fontSize = NcText.xs,
    )
}
