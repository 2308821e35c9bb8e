/*
 * Labels the submit button and switches to in-progress text while saving is true, so the caption
 * follows the submission state.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvivio.core.ui.NcColors

@Composable
internal fun RowScope.WeighingSlipSubmitLabel(saving: MutableState<Boolean>) {
    Text(if (saving.value) "提交中…" else "提交", color = NcColors.accentInk)
}
