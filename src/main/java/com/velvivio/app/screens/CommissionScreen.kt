/*
 * Shows a commission list page: on first composition it fetches page 1 of commissions, then draws
 * a loading view, an empty view or a list of commission cards. The sub-user helpers write loading,
 * error and list results into MutableState objects that the caller owns. reloadSubUsers starts
 * that load in a scope the caller supplies.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.app.LocalApp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.StatusText
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTopBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the first page of sub-users into the sub-user screen's states.
internal suspend fun loadSubUsers(
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    app: UserAppState,
    listState: MutableState<List<JsonObject>>
) {
    // These properties delegate to the passed MutableStates, so each assignment below updates the
    // caller's state and recomposes whatever reads it.
    var isSubUserLoading by loadingState
    var subUserError by errorState
    var subUserList by listState
    // Loading is set and any old error cleared before the request, so the UI shows progress
    // without a stale message.
    isSubUserLoading = true
    subUserError = ""
    // Only the list from the returned pair is kept. On failure the previous list stays and the
    // exception message becomes the error, falling back to the default text when the message is
    // null.
    runCatching { app.repo.subUsers(1) }
        .onSuccess { subUserList = it.first }
        .onFailure { subUserError = it.message ?: "加载失败" }
    // runCatching does not rethrow, so loading is switched off after both success and failure.
    isSubUserLoading = false
}

private fun reloadSubUsers(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    app: UserAppState,
    listState: MutableState<List<JsonObject>>
) {
    // Returns at once; the states change later, when the launched coroutine finishes.
    scope.launch { loadSubUsers(loadingState, errorState, app, listState) }
}

@Composable
fun CommissionScreen() {
    val app = LocalApp.current
    var cmList by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var cmLoading by remember { mutableStateOf(true) }
    // With the Unit key this runs once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure becomes an empty list, so an error shows as the empty state with no message.
        cmList = runCatching { app.repo.commissions(1).first }.getOrElse { emptyList() }
        cmLoading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(NcColors.bgPage)
    ) {
        NcTopBar(title = "佣金明细", onBack = { app.pop() })
        // Loading is checked first because the list starts empty and would otherwise show the
        // empty state during the fetch.
        when {
            cmLoading -> NcLoading()
            cmList.isEmpty() -> NcEmpty("暂无佣金记录")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(NcSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(cmList) { item -> CommissionItem(item) }
            }
        }
    }
}

/** 一笔佣金：订单号、佣金额、订单金额、费率与时间。 */
@Composable
internal fun CommissionItem(item: JsonObject) {
    NcCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When orderNo is blank, the label falls back to a number read from orderId or id.
            Text(JsonX.s(item, "orderNo").ifBlank { "订单 #${JsonX.l(item, "orderId", "id")}" }, color = NcColors.textTertiary, fontSize = NcText.sm, modifier = Modifier.weight(1f))
            Text("+" + Fmt.moneyPlain(JsonX.d(item, "commissionAmount", "commission", "amount")), color = NcColors.accentInk, fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        NcInfoRow("订单金额", Fmt.money(JsonX.d(item, "orderAmount", "totalAmount")))
        // The rate is a fraction, shown truncated as a percentage like the statements page.
        NcInfoRow("佣金费率", JsonX.d(item, "commissionRate", "rate").let { if (it > 0) "${(it * 100).toInt()}%" else "—" })
        // The status row appears only when the item has a non-blank status.
        if (JsonX.s(item, "status").isNotBlank()) NcInfoRow("状态", StatusText.label(JsonX.s(item, "status")))
        NcInfoRow("时间", Fmt.date(JsonX.l(item, "createdAt")))
    }
}
