/*
 * Renders the confirming choice of a withdraw prompt as a composable you call like a function. The
 * owner builds it with the prompt's shared flag, a coroutine scope and the demand, then invokes it
 * during composition.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.core.ui.NcColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 确认弹窗按钮，点击时关闭确认状态并撤回（取消）货源。
 */
internal class DemandDetailConfirmButton(
    private val confirm: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val item: DemandItem,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // The click sets the shared confirm flag to false, closing the prompt, then cancels the
        // demand.
        TextButton(onClick = { confirm.value = false; scope.launch { cancelDemandAction(state, item, context) } }
            ) {
                // cancelDemandAction runs inside the launched coroutine, so the click handler
                // returns before the withdrawal finishes.
                Text("友好撤回", color = NcColors.amber)
            }
    }
}
