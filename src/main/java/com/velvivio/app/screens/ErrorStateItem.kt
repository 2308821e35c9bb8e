/*
 * Renders a list item that shows the current error message and a retry action that reloads the
 * home screen's data. The item keeps the same MutableState holders the home screen uses. On retry
 * it launches loadHomeData in the given scope and hands it all of those holders. That way the
 * reload works on the shared state and not on copies.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.NcErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ErrorStateItem(
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val overview: MutableState<JsonObject?>,
    private val accepting: MutableState<Boolean>,
    private val verifyStatus: MutableState<String?>,
    private val balance: MutableState<Double>,
    private val hall: MutableState<List<DemandItem>>,
    private val recentOrders: MutableState<List<OrderItem>>,
    private val myDemands: MutableState<List<DemandItem>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading error.value during composition makes this item recompose whenever the error
        // holder changes.
        val errMsg = error.value
        // The callback captures the state holders themselves, not their values, so loadHomeData
        // always works on current state even though only scope and state are remember keys.
        val onRetry = remember(scope, state) {
            {
                // Each retry starts a new coroutine and returns at once, and nothing here cancels
                // a load started by an earlier tap.
                scope.launch {
                    loadHomeData(
                        loading,
                        error,
                        state,
                        overview,
                        accepting,
                        verifyStatus,
                        balance,
                        hall,
                        recentOrders,
                        myDemands,
                    )
                }
                // Ending with Unit makes the lambda's type () -> Unit rather than () -> Job, which
                // is what launch returns.
                Unit
            }
        }
        NcErrorState(message = errMsg, onRetry = onRetry)
    }
}
