/*
 * Renders the intermediary dashboard and provides the clipboard helper behind its copy button. On
 * first composition the screen hands its four remembered state holders to loadIntermediary. It
 * then shows a loading indicator, an error view whose retry passes the same holders to retryLoad,
 * or the dashboard. The dashboard reads income, order count and commission rate from the stats
 * JSON, and shows the invite code with a copy action when one exists. Its entry rows push further
 * screens through the app state, and the top bar's back action calls pop.
 */
package com.velvivio.app.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast

/**
 * Puts text on the system clipboard as a plain-text clip, then shows tip as a toast so the user
 * sees the copy happened.
 */
internal fun copyText(context: Context, text: String, tip: String) {
    // getSystemService returns a general object, so the cast is what makes setPrimaryClip
    // reachable.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("velvivio", text))
    toast(context, tip)
}

@Composable
fun IntermediaryScreen() {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // These four holders survive recomposition and are the only state the view reads. Because
    // stats starts as an empty JsonObject and inviteCode as an empty string, the blank-code branch
    // applies until something fills them.
    val stats = remember { mutableStateOf(JsonObject()) }
    val inviteCode = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }

    // Keyed on Unit, so the load starts once when the screen enters composition, not on every
    // recomposition, and it is cancelled if the screen leaves composition first.
    LaunchedEffect(Unit) { loadIntermediary(loading, error, state, stats, inviteCode) }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("中介工作台", onBack = { state.pop() })

        // Order matters: loading is tested first, so any old error stays hidden while loading is
        // true, and content shows only when loading is false and the error is blank.
        when {
            loading.value -> NcLoading()
            error.value.isNotBlank() -> NcErrorState(error.value) {
                // The retry callback is not a composable context, so it cannot start a
                // LaunchedEffect and uses the remembered coroutine scope instead.
                retryLoad(scope, loading, error, state, stats, inviteCode)
            }
            else -> {
                // Values come from whatever JsonObject the holder has at this recomposition, so
                // assigning a new one to stats.value redraws the card.
                val st = stats.value
                val totalIncome = JsonX.d(st, "totalIncome")
                val monthIncome = JsonX.d(st, "monthIncome")
                val pendingIncome = JsonX.d(st, "pendingIncome")
                val monthOrders = JsonX.i(st, "monthOrderCount")
                val rate = JsonX.d(st, "commissionRate")
                val code = inviteCode.value

                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(NcSpace.page),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 收益卡
                    Column(
                        Modifier.fillMaxWidth()
                            .background(NcColors.primary, RoundedCornerShape(NcRadius.xl))
                            .padding(18.dp),
                    ) {
                        Text("累计佣金", fontSize = NcText.sm, color = NcColors.onPrimarySoft)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            Fmt.money(totalIncome), fontSize = NcText.huge,
                            fontWeight = FontWeight.Bold, color = NcColors.onPrimary,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            StatLight(Fmt.money(monthIncome), "本月")
                            StatLight(Fmt.money(pendingIncome), "待结算")
                            StatLight("$monthOrders", "本月单量")
                            // The rate is a fraction shown as a truncated whole percent: 0.125
                            // times 100 is 12.5, toInt gives 12, and the text is "12%". A rate of
                            // zero or below shows a dash instead.
                            StatLight(if (rate > 0) "${(rate * 100).toInt()}%" else "—", "佣金费率")
                        }
                    }

                    // 我的邀请码
                    NcCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("我的邀请码", fontSize = NcText.sm, color = NcColors.textSecondary)
                                Spacer(Modifier.height(4.dp))
                                // A blank code shows placeholder text rather than an empty line.
                                Text(
                                    code.ifBlank { "暂未生成" }, fontSize = NcText.xxl,
                                    fontWeight = FontWeight.SemiBold, color = NcColors.accentInk,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text("司机/货主注册时填写，绑定归属关系", fontSize = NcText.xs, color = NcColors.textTertiary)
                            }
                            // The copy button is composed only when a code exists, so this call
                            // site never passes a blank code to copyText.
                            if (code.isNotBlank()) {
                                NcSecondaryButton(
                                    "复制", { copyText(ctx, code, "邀请码已复制") },
                                    Modifier.width(76.dp), radius = NcRadius.md, height = 38.dp,
                                )
                            }
                        }
                    }

                    // 工具入口
                    NcCard(padding = 0.dp) {
                        EntryRow("邀请记录", "确认 / 拒绝待处理的归属申请") { state.push(Screen.Invites) }
                        EntryRow("对账单", "核对并确认平台结算对账单") { state.push(Screen.Statements) }
                        EntryRow("名下司机", "按运输往来聚合的司机列表") { state.push(Screen.SubUsers) }
                        EntryRow("佣金明细", "逐单佣金构成与费率") { state.push(Screen.Commissions) }
                    }
                    // Adds trailing room at the end of the scrolling column, on top of the 10 dp
                    // gap that the arrangement puts between children.
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}
