/*
 * Loads a home screen's data into Compose state holders, picking the repository calls from the
 * user's role. loadHomeData raises the loading flag, clears the error, fills the shared overview,
 * balance, status and list states, then lowers the flag. The small helpers each read or assign a
 * single state's value.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.OrderItem
import com.velvivio.core.net.JsonX

private fun loadingValue(state: MutableState<Boolean>) = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setError(state: MutableState<String?>, value: String) { state.value = value }

fun errorValue(state: MutableState<String>) = state.value

fun overviewValue(state: MutableState<JsonObject>) = state.value

private fun hallDemandsValue(state: MutableState<List<DemandItem>>) = state.value

private fun demandsValue(state: MutableState<List<DemandItem>>) = state.value

private fun ordersValue(state: MutableState<List<OrderItem>>) = state.value

fun acceptingValue(state: MutableState<Boolean>) = state.value
fun setAccepting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun statusValue(state: MutableState<String>) = state.value

fun balanceValue(state: MutableState<Double>) = state.value

private fun setBalance(state: MutableState<Double>, value: Double) { state.value = value }

// Each request falls back to a default on failure; only errors outside them are reported.
suspend fun loadHomeData(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    user: UserAppState,
    overview: MutableState<JsonObject?>,
    accepting: MutableState<Boolean>,
    status: MutableState<String?>,
    balance: MutableState<Double>,
    hallDemands: MutableState<List<DemandItem>>,
    orders: MutableState<List<OrderItem>>,
    demands: MutableState<List<DemandItem>>,
) {
    setLoading(loading, true)
    // Any message from an earlier load is overwritten before the new requests run.
    setError(error, "")
    try {
        // Matching uses uppercase(), so "driver" and "Driver" both pick the driver branch, and any
        // role other than the two named falls into the else branch.
        when (user.role.uppercase()) {
            "DRIVER" -> {
                overview.value = runCatching { user.repo.driverOverview() }.getOrDefault(JsonObject())
                accepting.value = runCatching { user.repo.acceptingStatus() }.getOrDefault(true)
                // The status comes from the "status" field of verifyInfo, and it falls back to ""
                // if either the call or the field lookup throws.
                status.value = runCatching { JsonX.s(user.repo.verifyInfo(), "status") }.getOrDefault("")
                balance.value = runCatching { user.repo.balance() }.getOrDefault(0.0)
                // Only page 1 is fetched and its first component is trimmed, so a page of 10 hall
                // demands yields 3 items, and a page of 5 orders on the next line yields 2.
                hallDemands.value = runCatching { user.repo.hall(1).first.take(3) }.getOrDefault(emptyList())
                orders.value = runCatching { user.repo.orders(1).first.take(2) }.getOrDefault(emptyList())
            }
            "DEMANDER" -> {
                overview.value = runCatching { user.repo.demanderHome() }.getOrDefault(JsonObject())
                balance.value = runCatching { user.repo.balance() }.getOrDefault(0.0)
                demands.value = runCatching { user.repo.demands(1).first.take(3) }.getOrDefault(emptyList())
                orders.value = runCatching { user.repo.orders(1).first.take(2) }.getOrDefault(emptyList())
            }
            else -> {
                // This branch leaves orders, accepting, status and hallDemands unassigned, so they
                // keep whatever values they held before.
                overview.value = runCatching { user.repo.intermediaryHome() }.getOrDefault(JsonObject())
                balance.value = runCatching { user.repo.balance() }.getOrDefault(0.0)
                demands.value = runCatching { user.repo.demands(1).first.take(3) }.getOrDefault(emptyList())
            }
        }
    } catch (e: Throwable) { setError(error, e.message ?: "加载失败") }
    // Runs after the try/catch, so the flag is lowered whether or not an error was caught.
    setLoading(loading, false)
}
