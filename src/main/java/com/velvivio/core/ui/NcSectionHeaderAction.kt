/*
 * Section header row with a title and an optional trailing action. The JvmName annotation makes
 * Java callers see these functions on ComponentsKt.
 */
@file:JvmName("ComponentsKt")

package com.velvivio.core.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun NcSectionHeader(
    modifier: Modifier = Modifier,
    title: String,
    actionText: String? = null,
    onActionClick: (() -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(
                start = NcSpace.xl,
                top = NcSpace.xxl,
                end = NcSpace.xl,
                bottom = NcSpace.md,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the remaining width, which pushes the button to the end.
        Text(title, color = NcColors.ink, fontSize = NcText.mdPlus, modifier = Modifier.weight(1f))
        // The button appears only when a callback is given. actionText alone shows nothing.
        if (onActionClick != null) {
            TextButton(onClick = onActionClick) {
                // 未给出操作文字时显示默认「更多」
                Text(actionText ?: "更多", color = NcColors.accentInk, fontSize = NcText.sm)
            }
        }
    }
}
