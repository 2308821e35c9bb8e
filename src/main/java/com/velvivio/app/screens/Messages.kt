/*
 * Shows the user's message inbox: a top bar with a mark-all-read action, a row of type filter
 * tabs, a body that switches between a login prompt, a spinner, an error, empty text and a card
 * list, and a detail dialog. Remembered state holders are shared between the composable and
 * messageScreenLoad, which fills the list for the current filter. Three effects drive reloads:
 * first mount, later filter changes, and changes of the push revision. Tapping a card fetches its
 * detail, marks that item read locally and refreshes the unread count. Until the detail arrives,
 * the dialog falls back to the list item's own text.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.app.data.MsgItem
import com.velvivio.core.net.JsonX
import com.velvivio.core.push.PushCenter
import com.velvivio.core.ui.NcBadgeTone
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLineHeight
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcStatusBadge
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.SnackbarCenter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 拉第一页消息（当前类型），刷新未读角标。 */
suspend fun messageScreenLoad(loading: MutableState<Boolean>, errorMsg: MutableState<String?>, state: UserAppState, msgFilter: MutableState<String>, list: MutableState<List<MsgItem>>) {
    // The empty string clears any earlier error. The screen treats a blank errorMsg as no error,
    // so it must be reset before each attempt or an old error would keep hiding fresh results.
    loading.value = true; errorMsg.value = ""
    // Always requests page 1 for the filter value read at call time, and keeps only the first
    // element of the returned pair, the item list.
    runCatching { state.repo.messages(1, msgFilter.value) }
        .onSuccess {
            list.value = it.first
            PushCenter.refreshUnread()  // 刷新未读角标
        }
        .onFailure { if (it is CancellationException) throw it; errorMsg.value = it.message ?: "加载失败" }
    loading.value = false
}

/** 消息列表页：类型筛选、全部已读与详情弹层 */
@Composable
fun MessageScreen() {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val list = remember { mutableStateOf<List<MsgItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Starts as an empty string, which the body's isNullOrBlank check reads the same as null,
    // meaning no error.
    val errorMsg = remember { mutableStateOf<String?>("") }
    val openedDetail = remember { mutableStateOf<MsgItem?>(null) }
    val detailBody = remember { mutableStateOf<JsonObject?>(null) }
    val detailLoading = remember { mutableStateOf(false) }
    // Holds the key of the selected tab, which is passed to the repository as the message type.
    val msgFilter = remember { mutableStateOf("") }

    // A local wrapper, so every caller reloads through the same remembered holders.
    suspend fun load() = messageScreenLoad(loading, errorMsg, state, msgFilter, list)

    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (state.loggedIn) {
            // 第一次 mount 加载一次
            load()
        } else {
            // When logged out nothing is fetched, so the spinner is turned off and the body falls
            // through to the login prompt at the top of the when.
            loading.value = false
        }
    }

    // filter 切换后 reload，首次进入跳过
    val firstFilter = remember { mutableStateOf(true) }
    // Keyed on the filter value, so it also runs on first composition. Clicking the tab that is
    // already selected leaves the value unchanged and starts nothing.
    androidx.compose.runtime.LaunchedEffect(msgFilter.value) {
        // The first run is skipped because the Unit effect above already loads on mount; without
        // this flag the first page would be fetched twice.
        if (firstFilter.value) {
            firstFilter.value = false
            return@LaunchedEffect
        }
        if (state.loggedIn) load()
    }

    // 收到新推送：重拉
    val rev = PushCenter.revision
    // Restarts whenever a recomposition reads a different revision. Only a positive revision
    // triggers a load, so a zero revision on entry adds no fetch.
    androidx.compose.runtime.LaunchedEffect(rev) {
        if (PushCenter.revision > 0 && state.loggedIn) {
            load()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth().background(NcColors.bgCard).padding(horizontal = NcSpace.page, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("消息", color = NcColors.ink, fontSize = NcText.xxl, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("全部已读", color = NcColors.accentInk, fontSize = NcText.sm, modifier = Modifier.clickable {
                // The scope comes from rememberCoroutineScope, so this work is cancelled when the
                // screen leaves composition.
                scope.launch {
                    // Reloads only after markAllRead returns, so the reload sees the read state.
                    markAllReadAndRefresh(state, ctx, loading, errorMsg, msgFilter, list)
                }
            })
        }

        // 类型筛选 tab
        Row(
            modifier = Modifier.fillMaxWidth().background(NcColors.bgCard).padding(start = NcSpace.page, end = NcSpace.page, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair holds a filter key and its tab label. The key is written to msgFilter on
            // click and compared with it to highlight the selected tab.
            val allTabs = listOf("" to "全部", "order" to "订单", "system" to "系统", "income" to "收入")
            allTabs.forEach { kv ->
                val sel = msgFilter.value == kv.first
                Box(
                    modifier = Modifier
                        .background(if (sel) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.pill))
                        .clickable { msgFilter.value = kv.first }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = kv.second,
                        color = if (sel) NcColors.onPrimary else NcColors.textSecondary,
                        fontSize = NcText.xs
                    )
                }
            }
        }

        when {
            // Order matters here: the login check wins over loading and errors, and an error wins
            // over an empty list, so a failed reload never shows the empty text.
            !state.loggedIn -> NcEmpty("登录后查看消息")
            loading.value -> NcLoading()
            // Retry reruns the same load with the current filter.
            !errorMsg.value.isNullOrBlank() -> NcErrorState(errorMsg.value ?: "") { scope.launch { load() } }
            list.value.isEmpty() -> {
                // Any key not listed, including the key of the first tab, gets the generic empty
                // text.
                val emptyText = when (msgFilter.value) {
                    "order" -> "暂无订单消息"
                    "system" -> "暂无系统消息"
                    "income" -> "暂无收入消息"
                    else -> "暂无消息"
                }
                NcEmpty(emptyText)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(NcSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(list.value) { m ->
                    NcCard(Modifier.fillMaxWidth().clickable {
                        // 点开详情弹层，并同步已读
                        MessageItemClick(m, scope, openedDetail, state, list)()
                        // Clears the previous message's body before the fetch. The dialog then
                        // shows this item's own title and content as fallback, with the loading
                        // hint, instead of stale detail.
                        detailBody.value = null; detailLoading.value = true
                        scope.launch {
                            // Runs on the screen scope, so the request outlives a dismissed dialog
                            // and its result still updates detailBody and the list.
                            runCatching { state.repo.messageDetail(m.id) }
                                .onSuccess {
                                    detailBody.value = it
                                    // 同步本地 unread 状态
                                    list.value = list.value.map { if (it.id == m.id) it.copy(isRead = true) else it }
                                    state.refreshUnread()
                                }
                                .onFailure {
                                    // On failure the list stays unchanged and the dialog keeps
                                    // showing the fallback text.
                                    SnackbarCenter.err("加载详情失败")
                                }
                            // Cleared after both success and failure, so the loading hint
                            // disappears either way.
                            detailLoading.value = false
                        }
                    }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                m.title,
                                color = if (m.isRead) NcColors.textPrimary else NcColors.ink,
                                fontSize = NcText.md,
                                fontWeight = if (m.isRead) FontWeight.Medium else FontWeight.SemiBold,
                                lineHeight = NcLineHeight.sm,
                                maxLines = 1,
                                modifier = Modifier.weight(1f)
                            )
                            // The badge is shown only for unread items, matching the heavier title
                            // weight above.
                            if (!m.isRead) NcStatusBadge("未读", NcBadgeTone.Accent)
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(
                            m.content,
                            color = NcColors.textSecondary,
                            fontSize = NcText.xs,
                            lineHeight = NcLineHeight.sm,
                            maxLines = 2,
                            modifier = Modifier.padding(top = NcSpace.xs)
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(m.timeText, color = NcColors.textTertiary, fontSize = NcText.xs)
                    }
                }
            }
        }

        // 详情 modal
        val shown = openedDetail.value
        // The dialog is composed whenever openedDetail holds a message, and it is removed by
        // setting openedDetail back to null.
        if (shown != null) {
            val body = detailBody.value
            // Each text takes the first non-blank value from the detail body, then the list item,
            // then a fixed default. For example, a body title "" with item title "Refund" shows
            // "Refund", and a null body with a blank item title shows 通知.
            val title = body?.let { JsonX.s(it, "title") }?.takeIf { it.isNotBlank() }
                ?: shown.title.takeIf { it.isNotBlank() }
                ?: "通知"
            val content = body?.let { JsonX.s(it, "content") }?.takeIf { it.isNotBlank() }
                ?: shown.content.takeIf { it.isNotBlank() }
                ?: "无内容"
            // Zero while the body has not loaded, and the order button below appears only for a
            // positive id.
            val oid = body?.let { JsonX.l(it, "orderId") } ?: 0L

            AlertDialog(
                onDismissRequest = { openedDetail.value = null },
                confirmButton = {
                    TextButton(onClick = { openedDetail.value = null }) { ConfirmLabel() }
                },
                title = {
                    Text(
                        title,
                        fontSize = NcText.lg,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState())
                    ) {
                        if (detailLoading.value) {
                            Text("加载中…", color = NcColors.textTertiary, fontSize = NcText.xs)
                            Spacer(Modifier.height(6.dp))
                        }
                        Text(content, color = NcColors.textSecondary, fontSize = NcText.base)
                        if (oid > 0L) {
                            Spacer(Modifier.height(12.dp))
                            // Closes the dialog before pushing the order detail screen, so the
                            // dialog does not stay open behind it.
                            NcSecondaryButton(
                                "查看相关订单",
                                onClick = {
                                    openedDetail.value = null
                                    state.push(Screen.OrderDetail(oid))
                                },
                                modifier = Modifier.fillMaxWidth(),
                                height = 40.dp
                            )
                        }
                    }
                },
                shape = RoundedCornerShape(NcRadius.xl),
                containerColor = NcColors.bgCard
            )
        }

    }
}
