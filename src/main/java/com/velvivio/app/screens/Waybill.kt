/*
 * Shows the waybill for one order. It loads a JSON object from the app repository by orderId and
 * keeps it, with loading and error flags, in remembered Compose state. From that state it shows
 * one of four views: a spinner, an error with retry, an empty notice, or detail cards. The cards
 * read fields through JsonX accessors, and both copy buttons put the same object on the clipboard
 * as plain text built by asText.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcStatusTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.openDial
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

/** 电子运单：展示运单详情，并可把运单信息复制为纯文本。 */
@Composable
fun WaybillScreen(orderId: Long) {
    // The app state from LocalApp supplies both the repository used by load and the pop call used
    // by the back arrow.
    val state = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The bill starts as an empty JsonObject rather than null, so every JsonX read below works on
    // a real object even before the first load finishes.
    var bill by remember { mutableStateOf(JsonObject()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // Any exception from the repository call is caught by runCatching and becomes the error text.
    // On failure the previous bill is kept, and loading is turned off after either outcome.
    suspend fun load() {
        // The error is cleared before the request, so a successful retry falls through to the
        // content branches instead of showing the old error again.
        loading = true; error = ""
        runCatching { state.repo.waybill(orderId) }
            .onSuccess { bill = it }
            .onFailure { error = it.message ?: "运单加载失败" }
        loading = false
    }

    // Keyed on orderId, so the load runs once on entry and again only when a different order is
    // shown. The effect is cancelled if the screen leaves composition.
    LaunchedEffect(orderId) { load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NcColors.bgPage)
    ) {
        NcTopBar("电子运单", onBack = { state.pop() })

        // Branch order matters. Loading wins over everything, then an error. A load that succeeds
        // but has a blank orderNo shows the empty notice instead of blank cards.
        when {
            loading -> NcLoading()
            // The retry click handler cannot call a suspend function directly, so load is launched
            // in the scope tied to this composition.
            error.isNotBlank() -> NcErrorState(error) { scope.launch { load() } }
            JsonX.s(bill, "orderNo").isBlank() -> NcEmpty("暂无运单信息")
            else -> {
                // weight(1f) gives the scrolling cards only the height left after the top bar and
                // the bottom button column, so the copy button stays pinned at the bottom.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(NcSpace.page),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // 单号 + 状态
                    NcCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                JsonX.s(bill, "orderNo"),
                                modifier = Modifier.weight(1f),
                                color = NcColors.textTertiary,
                                fontSize = NcText.sm
                            )
                            NcStatusTag(JsonX.s(bill, "status"))
                        }
                        Spacer(Modifier.height(8.dp))
                        // If the server sends no readable status name, the raw status code is
                        // shown instead, so the large title is blank only when both are blank.
                        val statusName = JsonX.s(bill, "statusName").ifBlank { JsonX.s(bill, "status") }
                        Text(
                            statusName,
                            color = NcColors.ink,
                            fontSize = NcText.xxl,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(10.dp))
                        NcInfoRow("装车地", JsonX.s(bill, "fromAddress"))
                        NcInfoRow("卸车地", JsonX.s(bill, "toAddress"))
                    }

                    // 承运司机
                    NcCard {
                        Text("承运信息", style = NcTextStyle.h2)
                        Spacer(Modifier.height(8.dp))
                        NcInfoRow("司机", JsonX.s(bill, "driverName"))
                        NcInfoRow("电话", JsonX.s(bill, "driverPhone"))
                        NcInfoRow("车牌号", JsonX.s(bill, "plateNo"))
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The dial button is added only when a phone number exists. Without
                            // it, the copy button is the only weighted child and fills the whole
                            // row.
                            if (JsonX.s(bill, "driverPhone").isNotBlank()) {
                                NcSecondaryButton(
                                    "拨打司机",
                                    { openDial(context, JsonX.s(bill, "driverPhone")) },
                                    modifier = Modifier.weight(1f),
                                    height = 42.dp
                                )
                            }
                            NcSecondaryButton(
                                "复制运单",
                                {
                                    // The clipboard text is built at click time from the current
                                    // bill, so it always matches what the screen shows.
                                    val cm =
                                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(
                                        ClipData.newPlainText("waybill", bill.asText())
                                    )
                                    toast(context, "运单信息已复制，可直接粘贴发送")
                                },
                                modifier = Modifier.weight(1f),
                                height = 42.dp
                            )
                        }
                    }

                    // 货物与时间
                    NcCard {
                        Text("货物与费用", style = NcTextStyle.h2)
                        Spacer(Modifier.height(8.dp))
                        // The count is read with JsonX.i and shown with the unit "头" (head), so a
                        // missing count appears as whatever number JsonX.i returns for it.
                        NcInfoRow("牛只数量", "${JsonX.i(bill, "cattleCount")} 头")
                        NcInfoRow("牛只品种", JsonX.s(bill, "cattleType"))
                        NcInfoRow("运费", Fmt.money(JsonX.d(bill, "price")), NcColors.accentInk, true)
                        NcInfoRow("装车时间", JsonX.s(bill, "pickupTime"))
                        NcInfoRow("送达时间", JsonX.s(bill, "deliveryTime"))
                        NcInfoRow("下单时间", JsonX.s(bill, "createdAt"))
                    }

                    NcCard(content = ComposableSingletonsWaybillKt.waybillHint)
                    // 提示
                    NcCard {
                        Text(
                            "提示：运单以平台生成为准。装车前请再次核对牛只数量与品种；运单附带保险与检疫证明由收货人 / 发货人随车带好。如遇问题可在「客服」留言处理。",
                            color = NcColors.textSecondary,
                            fontSize = NcText.sm,
                            lineHeight = 22.sp
                        )
                    }
                }

                // 底部：复制运单
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(NcColors.bgCard)
                        .navigationBarsPadding()
                        .padding(NcSpace.page)
                ) {
                    // Copies the same asText output as the card button and differs only in its
                    // shorter toast.
                    NcPrimaryButton(
                        "复制运单信息",
                        {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("waybill", bill.asText()))
                            toast(context, "已复制")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        height = 48.dp
                    )
                }
            }
        }
    }
}

/** 把运单对象拼成一段方便分享 / 复制的纯文本。 */
private fun JsonObject.asText(): String = buildString {
    appendLine("【电子运单】")
    // Most blank fields become "—". Status, driverPhone and cattleType are appended as they are,
    // so they can leave empty text after the label.
    appendLine("单号：" + JsonX.s(this@asText, "orderNo").ifBlank { "—" })
    appendLine("状态：" + JsonX.s(this@asText, "statusName").ifBlank { JsonX.s(this@asText, "status") })
    // The name and phone are joined by a space. A blank name with a blank phone gives "承运司机：— "
    // with a trailing space.
    appendLine("承运司机：" + JsonX.s(this@asText, "driverName").ifBlank { "—" } + " " + JsonX.s(this@asText, "driverPhone"))
    appendLine("车牌：" + JsonX.s(this@asText, "plateNo").ifBlank { "—" })
    appendLine("装车：" + JsonX.s(this@asText, "fromAddress").ifBlank { "—" })
    appendLine("卸车：" + JsonX.s(this@asText, "toAddress").ifBlank { "—" })
    // A count of 12 with a blank breed gives "牛只：12 头 ", with a trailing space after the unit.
    appendLine("牛只：" + JsonX.i(this@asText, "cattleCount") + " 头 " + JsonX.s(this@asText, "cattleType"))
    appendLine("运费：" + Fmt.money(JsonX.d(this@asText, "price")))
    appendLine("装车时间：" + JsonX.s(this@asText, "pickupTime").ifBlank { "—" })
    // Unlike the pickup time, a blank delivery time drops the whole line instead of printing "—".
    // Every line, including the last, ends with a newline from appendLine.
    if (JsonX.s(this@asText, "deliveryTime").isNotBlank()) appendLine("送达时间：" + JsonX.s(this@asText, "deliveryTime"))
}
