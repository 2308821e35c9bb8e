/*
 * Title text "确认收货" (confirm receipt) in the large, semibold style, as a composable lambda with no
 * receiver.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.Composable

val ConfirmReceiptTitle: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "确认收货",
        fontSize = com.velvivio.core.ui.NcText.lg,
        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
    )
}
