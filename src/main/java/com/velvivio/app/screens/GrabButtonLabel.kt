/*
 * Shows the grab button text, switching to a progress label while the shared grabbing flag is
 * true.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvivio.core.ui.NcColors

@Composable
internal fun RowScope.GrabButtonLabel(grabbing: MutableState<Boolean>) {
    // Reading the state here recomposes the label whenever the flag changes.
    Text(if (grabbing.value) "处理中…" else "确认抢单", color = NcColors.accentInk)
}
