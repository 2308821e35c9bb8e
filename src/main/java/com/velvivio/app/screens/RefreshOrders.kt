/*
 * A second suspend wrapper that behaves the same as LoadOrdersEffect, holding the same kinds of
 * state and calling the same OrdersScreenLoad. A reload from here therefore goes through one
 * shared path. The CoroutineScope argument is ignored, so whatever scope the caller runs it in
 * makes no difference to what is loaded.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import kotlinx.coroutines.CoroutineScope

/**
 * Same delegation as LoadOrdersEffect. Each call passes the held states to OrdersScreenLoad as they
 * are at call time.
 */
internal class RefreshOrders(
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

    /**
     * refreshingState is passed through like the others. This class sets no flag itself, so any
     * refreshing indicator depends wholly on what OrdersScreenLoad writes into it.
     */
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
