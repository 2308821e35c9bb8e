/*
 * Title "评价本次运输" (rate this transport) in the large, semibold style, as a composable lambda with
 * no receiver.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.Composable

val OrdersRatingTitle: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "评价本次运输",
        fontSize = com.velvivio.core.ui.NcText.lg,
        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
    )
}
