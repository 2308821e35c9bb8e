/*
 * Shows a save text button whose label switches to a saving message while saving is true. The
 * click calls onSubmit even then, so onSubmit must block repeat saves.
 */
package com.velvivio.app.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.velvivio.core.ui.NcColors

/**
 * 保存提交按钮，保存期间显示“保存中…”。
 */
internal class DemandEditSubmitButton(
    private val onSubmit: () -> Unit,
    private val saving: Boolean
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = onSubmit){
                Text(if (saving) "保存中…" else "保存", color = NcColors.accentInk)
            }
    }
}
