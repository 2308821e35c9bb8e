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
    val state: UserAppState = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val confirmTarget = remember { mutableStateOf<JsonObject?>(null) }
    suspend fun load() {
        loading.value = true
        error.value = ""
        // The list may arrive under "records", "statements" or "list", tried in that order; if
        // none is present, JsonX.list gets null.
        state.api.statementList()
            .onFailure { error.value = it.userMessage("加载失败") }
            .onSuccess { list.value = JsonX.list(it["records"] ?: it["statements"] ?: it["list"]) }
        loading.value = false
    }
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("对账单", { state.pop() })
        // Loading is checked before error, and error before empty, so a stale error or empty list
        // never shows mid-request.
        if (loading.value) { NcLoading() }
        else if (error.value.isNotBlank()) { NcErrorState(error.value) { scope.launch { load() } } }
        else if (list.value.isEmpty()) { NcEmpty("暂无对账单") }
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(list.value) { item ->
                StatementItem(item) { confirmTarget.value = item }
            }
        }
    }
    // The dialog shows while a target is set. Confirm clears the target before the request starts,
    // so the dialog closes at once.
    confirmTarget.value?.let { s ->
        AlertDialog(
            onDismissRequest = { confirmTarget.value = null },
            title = { Text("删除对账单", fontWeight = FontWeight.Bold) },
            text = { Text("确定删除这份对账单吗？", color = NcColors.textBody) },
            confirmButton = {
                TextButton(onClick = {
                    val id = JsonX.i(s, "id", "statementId")
                    confirmTarget.value = null
                    scope.launch {
                        // Delete shares the loading and error flags with load, so a failed delete
                        // replaces the list with the error state, and retrying there reloads.
                        loading.value = true
                        error.value = ""
                        state.api.deleteStatement(id)
                            .onFailure { error.value = it.userMessage() }
                            .onSuccess {
                                JsonX.toastText(context, it, "删除成功")
                                // The row is dropped locally instead of reloading. It matches rows
                                // on the same "id"/"statementId" keys used to build the delete
                                // request.
                                list.value = list.value.filterNot { row -> JsonX.i(row, "id", "statementId") == id }
                            }
                        loading.value = false
                    }
                }) { Text("删除", color = NcColors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmTarget.value = null }) { Text("取消") } },
            shape = RoundedCornerShape(NcRadius.xl),
            containerColor = NcColors.bgCard,
        )
    }
}
