/*
 * Shows a statement list screen whose rows are JSON objects, switching between a loading
 * indicator, an error state with retry, an empty message and a scrolling list. Four remembered
 * state holders carry the screen's data and are passed into the helpers statementScreenLoad,
 * StatementItemContent and confirmStatementAction. Those helpers read and write the holders
 * directly. Each row gets confirmTarget, and whenever it holds a statement a confirmation dialog
 * is shown over the screen.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTopBar
import kotlinx.coroutines.launch

@Composable
fun StatementScreen() {
    // Supplies back navigation through pop and is handed to the load and confirm helpers.
    val state: UserAppState = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // An empty string means no error; since the screen tests isNotBlank, a whitespace-only message
    // is also treated as no error.
    val error = remember { mutableStateOf("") }
    // Non-null opens the dialog for that statement; null hides it.
    val confirmTarget = remember { mutableStateOf<JsonObject?>(null) }
    suspend fun load() {
        // Page 1 only; a failure fills error and keeps the rows already loaded.
        statementScreenLoad(loading, error, state, list)
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("对账单", { state.pop() })
        // Loading is checked before error, and error before emptiness, so a failed reload shows
        // the error even when rows remain.
        if (loading.value) { NcLoading() }
        else if (error.value.isNotBlank()) { NcErrorState(error.value) { scope.launch { load() } } }
        else if (list.value.isEmpty()) { NcEmpty("暂无对账单") }
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // StatementItemContent returns a function of the item scope and row index, which is
            // invoked here for each row.
            items(list.value.size) { i -> StatementItemContent(list.value, confirmTarget)(this, i) }
        }
    }
    confirmTarget.value?.let { s ->
        AlertDialog(
            onDismissRequest = { confirmTarget.value = null },
            title = { Text("确认对账单", fontWeight = FontWeight.Bold) },
            text = { Text("确认后对账单进入结算，确定核对无误吗？", color = NcColors.textBody) },
            confirmButton = {
                TextButton(onClick = {
                    val id = JsonX.i(s, "id", "statementId")
                    confirmTarget.value = null
                    // A failed confirm only toasts; a successful one reloads the list.
                    scope.launch { confirmStatementAction(context, id.toLong(), state, loading, error, list) }
                }) { Text("确认", color = NcColors.accentInk) }
            },
            dismissButton = { TextButton(onClick = { confirmTarget.value = null }) { Text("取消") } },
            shape = RoundedCornerShape(NcRadius.xl),
            containerColor = NcColors.bgCard,
        )
    }
}
