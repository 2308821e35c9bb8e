/*
 * Wraps the orders screen load as a suspend function of a CoroutineScope, so the load can be
 * passed around as a value. Each invoke hands every held state and appState to OrdersScreenLoad
 * unchanged. The scope argument is never used.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import kotlinx.coroutines.CoroutineScope

/**
 * The states are held by reference, so anything OrdersScreenLoad writes lands in the same
 * MutableState objects the creator passed in.
 */
internal class LoadOrdersEffect(
    private val isDriver: Boolean,
    private val ordersState: MutableState<List<OrderItem>>,
    private val demandsState: MutableState<List<DemandItem>>,
    private val loadingState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val segmentState: MutableState<Int>,
    private val filterState: MutableState<Int>,
    private val appState: UserAppState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        OrdersScreenLoad(
            isDriver = this.isDriver,
            ordersState = this.ordersState,
            demandsState = this.demandsState,
            loadingState = this.loadingState,
            refreshingState = this.refreshingState,
            errorState = this.errorState,
            segmentState = this.segmentState,
            filterState = this.filterState,
            appState = this.appState
        )
    }
}
