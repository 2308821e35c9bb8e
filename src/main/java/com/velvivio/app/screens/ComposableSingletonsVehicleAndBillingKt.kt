package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText

/**
 * EN: Cached composable lambdas for call sites in Invoices.kt that capture no state.
 * CN: Invoices.kt 中不捕获状态的调用点所对应的缓存可组合 lambda。
 */
object ComposableSingletonsVehicleAndBillingKt {

    // EN: Label of a cancel TextButton.
    // CN: 取消 TextButton 的文字。
    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        // The RowScope receiver fits a button's content slot. Since nothing is captured, every
        // cancel button that uses this lambda shares it.
        Text("取消", color = NcColors.textSecondary)
    }

    // EN: Invoice request title.
    // CN: 申请开票标题。
    internal val invoiceRequestTitle: @Composable () -> Unit = @Composable {
        // There is no receiver, so this fits a plain title slot rather than a row.
        Text(text = "申请开票", fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
    }
}
