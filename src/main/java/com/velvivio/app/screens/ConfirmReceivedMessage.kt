/*
 * Body text asking to confirm the cattle were received and to settle at the order amount, in
 * secondary colour at base size.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.Composable

val ConfirmReceivedMessage: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "确认已收到牛只，并按订单金额完成结算？",
        color = com.velvivio.core.ui.NcColors.textSecondary,
        fontSize = com.velvivio.core.ui.NcText.base,
    )
}
