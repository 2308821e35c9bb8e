/*
 * Shows a contact block in a Compose column: a review-time row without a click action, a divider,
 * then a support-phone row that opens the dialer.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.velvivio.core.ui.NcCell
import com.velvivio.core.ui.NcDivider
import com.velvivio.core.ui.openDial

/** 提示与联系客服 */
class VerifyScreenCallSection(
    private val context: Context
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        NcCell("审核时效", "1 个工作日内", showArrow = false)
        NcDivider()
        // The dialed string is the shown number without hyphens, so edit both together.
        NcCell("客服电话", "400-000-0000", onClick = { openDial(context, "4000000000") }, showArrow = false)
    }
}
