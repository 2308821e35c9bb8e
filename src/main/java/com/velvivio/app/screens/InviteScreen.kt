/*
 * Shows the user's invite records, fetching the first page from the app repository when the screen
 * opens. A local suspend load function writes three remembered states (the list, a loading flag
 * and an error text), and the when block picks which one to render: a spinner, an error with
 * retry, an empty message or the rows.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.core.ui.NcActionButton
import com.velvivio.core.ui.NcButtonKind
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcTopBar
import kotlinx.coroutines.launch

@Composable
fun InviteScreen() {
    val userState = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holder and the delegated var share one state; rows get the holder so they can change it
    // too.
    val invitesS = remember { mutableStateOf<List<JsonObject>>(emptyList()) }; var invites by invitesS
    val loadingS = remember { mutableStateOf(true) }; var loading by loadingS
    // Starts as an empty string, not null; the render check treats null and blank alike as no
    // error.
    val errorS = remember { mutableStateOf<String?>("") }; var error by errorS

    // Fetches the first page of invite records into the screen state.
    suspend fun load() {
        // Clearing the error first stops an earlier failure from replacing a fresh result.
        loading = true
        error = ""
        // Only page 1 is requested, and the pair's second value is ignored.
        runCatching { userState.repo.inviteRecords(1) }
            .onSuccess { (items, _) -> invites = items }
            .onFailure { error = it.message ?: "加载失败" }
        // Runs after success or failure, so the spinner always ends.
        loading = false
    }

    // Keyed on Unit, it loads once when the screen enters composition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("邀请记录", onBack = { userState.pop() })
        // Loading wins, then error, so a failed load with no items shows retry rather than the
        // empty message.
        when {
            loading -> NcLoading()
            !error.isNullOrBlank() -> NcErrorState(error, onRetry = { scope.launch { load() } })
            invites.isEmpty() -> NcEmpty("还没有邀请记录")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(NcSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each row is an InviteItem card: pending ones carry 确认归属 / 拒绝, which decide
                // the invite and reload this list.
                val rows = invites
                items(rows.size) { i -> InviteItem(rows, scope, userState, context, loadingS, errorS, invitesS)(this, i) }
            }
        }
    }
}
