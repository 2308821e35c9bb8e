package com.velvivio.app.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvivio.core.ui.NcColors

/**
 * 确认弹窗按钮，点击时关闭确认状态。
 */
private class DemandDetailConfirmButton(private val confirm: MutableState<Boolean>) :
    @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        // The click only sets the shared confirm flag to false, closing the prompt; it triggers
        // nothing else.
        TextButton(onClick = { confirm.value = false }
            ) {
                Text("友好撤回", color = NcColors.amber)
            }
    }
}
