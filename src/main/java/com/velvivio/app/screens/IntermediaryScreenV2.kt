/*
 * Shows the intermediary home screen: commission figures from the repository, plus the user's own
 * invite code when one is returned. On first composition, LaunchedEffect calls load, and the
 * refresh and retry buttons call it again in the remembered coroutine scope. Load writes four
 * remembered state values. Three of them pick the body: a spinner, an error panel, or the
 * scrolling content. The fourth, the invite code, decides whether its card appears. StatLight
 * draws one title-over-value pair inside the gradient summary card.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcText
import kotlinx.coroutines.launch

@Composable
fun IntermediaryScreenV2(appState: UserAppState) {
    // Starts true, so the first frame shows the spinner before LaunchedEffect has run load.
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf("") }
    // An empty object means a missing balance still renders, with every figure falling back to 0.
    var homeData by remember { mutableStateOf(com.google.gson.JsonObject()) }
    // An empty string hides the invite-code card.
    var inviteCode by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The home fetch runs first; if it throws, the invite-code call is skipped and inviteCode
    // keeps whatever value it already had. Both paths set loading back to false, so the spinner
    // never stays after a finished call.
    suspend fun load(){
        loading = true
        errorMessage = ""
        try{
            // Only a failure here is shown as a screen error; an invite-code failure is caught
            // separately and just hides that card.
            homeData = appState.repo.intermediaryHome()
            // 多级分佣：我的邀请码（推荐人填此码，本人成为其下级）
            inviteCode = try { appState.repo.inviteCode() } catch (e: Throwable) { "" }
            loading = false
        }catch(e: Throwable){
            // An exception with a null message still gives a non-empty text, so the error branch
            // is reached.
            errorMessage = e.message ?: "加载失败"
            loading = false
            return
        }
    }

    // Load data on first composition
    LaunchedEffect(Unit) { load() }

    Box(modifier = Modifier.fillMaxSize().background(NcColors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header with back and refresh
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back returns to the screen that opened this one.
                IconButton(onClick = { appState.pop() }) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = NcColors.text
                    )
                }
                Text(
                    text = "中介",
                    fontSize = NcText.lg,
                    fontWeight = FontWeight.Bold,
                    color = NcColors.text,
                    modifier = Modifier.weight(1f).padding(start = 8.dp)
                )
                // Reloading sets loading to true, which swaps the content for the spinner until
                // load finishes.
                IconButton(onClick = { scope.launch { load() } }) {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "刷新",
                        tint = NcColors.text
                    )
                }
            }

            // Loading is checked before the error, so an old message stays hidden while a reload
            // is running; load clears it at the start anyway.
            if(loading){
                NcLoading(modifier = Modifier.fillMaxWidth().weight(1f))
            }else if(errorMessage.isNotEmpty()){
                // Retry runs the same load, so a success replaces the error panel with the
                // content.
                NcErrorState(message = errorMessage, onRetry = { scope.launch { load() } })
            }else{
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // These values are read again on every recomposition from the current
                    // homeData, so a reload updates the card with no extra wiring.
                    var snap = homeData
                    var balance = snap.getAsJsonObject("balance") ?: JsonObject()
                    // Each field falls back to 0 when absent. For example,
                    // {"balance":{"available":120}} gives available 120 and frozen, income and
                    // todayInc all 0.
                    var available = (balance.get("available")?.asInt ?: 0)
                    var frozen = (balance.get("frozen")?.asInt ?: 0)
                    var income = (balance.get("totalCommission")?.asInt ?: 0)
                    var todayInc = (balance.get("todayIncome")?.asInt ?: 0)

                    // Commission summary card
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(
                        Brush.linearGradient(
                            colors = listOf(NcColors.primaryMid, NcColors.primary, NcColors.primaryDeep)
                        )
                    ).padding(20.dp)) {
                        Text("累计佣金", fontSize = NcText.base, color = NcColors.onPrimary)
                        // The total is shown as an integer followed by the points suffix, e.g.
                        // income 350 displays as "350积分".
                        Text("${income}积分", fontSize = NcText.xxl, fontWeight = FontWeight.Bold, color = NcColors.onPrimary)
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                            // Available and frozen amounts sit side by side, 24dp apart, under the
                            // total.
                            StatLight("可用佣金", "${available}积分")
                            StatLight("冻结中", "${frozen}积分")
                        }
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                            Text("今日收入 ${todayInc}积分", fontSize = NcText.sm, color = NcColors.onPrimarySoft)
                        }
                    }

                    // 我的邀请码：推荐人填此码后，本人成为其下级中介
                    if(!inviteCode.isEmpty()){
                        // Reached only when inviteCode is non-empty, so a failed or blank
                        // invite-code fetch leaves just the summary card.
                        Surface(color = NcColors.surface, shape = RoundedCornerShape(12.dp)) {
                            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("我的中介邀请码", fontSize = NcText.md, fontWeight = FontWeight.Bold)
                                Text(inviteCode, fontSize = NcText.xl, fontWeight = FontWeight.Bold, color = NcColors.primary)
                                Text("分享给你的下级，对方在 我的 → 填写邀请码 即可绑定", fontSize = NcText.xs, color = NcColors.textTertiary)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the title in semibold over a smaller subtitle, both in on-primary colours, so it is meant
 * for the gradient card background. It takes no modifier, so the calling Row controls spacing.
 */
@Composable
internal fun StatLight(title: String, subtitle: String) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, fontSize = NcText.base, fontWeight = FontWeight.SemiBold, color = NcColors.onPrimary)
        Text(subtitle, fontSize = NcText.xs, color = NcColors.onPrimarySoft)
    }
}
