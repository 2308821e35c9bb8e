/*
 * Wraps a plain cancel text button as a callable composable; the click only forwards to onDismiss,
 * which decides what closing means.
 */
package com.velvivio.app.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 取消关闭按钮。
 */
internal class DemandEditDismissButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = onDismiss){
                Text("取消")
            }
    }
}
