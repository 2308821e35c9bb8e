/*
 * Supplies the tappable "申请开票" text for a row. A tap calls invoiceScreenOpenApply with the
 * coroutine scope, the app state, and the apply-dialog, completed-order, selected-order and amount
 * states that this class holds from construction.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText
import kotlinx.coroutines.CoroutineScope

internal class InvoiceApplyAction(
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val showApply: MutableState<Boolean>,
    private val completed: MutableState<List<OrderItem>>,
    private val selectedOrder: MutableState<OrderItem?>,
    private val amount: MutableState<String>,
) {
    @Composable
    fun RowScope.invoke() {
        // The lambda is remembered with scope and state as keys, so recomposition reuses it until
        // either of them changes. The MutableState holders are not keys, so the lambda keeps the
        // instances given at construction.
        val onClick =
            remember(scope, state) { { invoiceScreenOpenApply(scope, showApply, state, completed, selectedOrder, amount) } }
        Text(
            "申请开票",
            fontSize = NcText.sm,
            color = NcColors.accentInk,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}
