/*
 * Renders one entry of a lazy statement list as a card. It reads the JSON item through JsonX,
 * passing alternate key names, and shows the amount, order count, rate and time. Unconfirmed
 * statements also get a button that only stores the statement in confirmTarget, for the page to
 * act on.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcStatusTag
import com.velvivio.core.ui.NcText

/** 对账单项内容。confirmTarget 为待确认的对账单，由页面传入可写状态。 */
internal class StatementItemContent(
    private val items: List<JsonObject>,
    private val confirmTarget: MutableState<JsonObject?>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        val statement = items[i]
        // The id is used only in the fallback title, such as "对账单 #42" when the statement number
        // comes back blank.
        val id = JsonX.i(statement, "id", "statementId").toLong()
        val status = JsonX.s(statement, "status")
        NcCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    JsonX.s(statement, "statementNo", "no").ifBlank { "对账单 #$id" },
                    color = NcColors.textTertiary,
                    fontSize = NcText.sm,
                    modifier = Modifier.weight(1f),
                )
                NcStatusTag(status)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
            NcInfoRow("结算金额", Fmt.money(JsonX.d(statement, "totalAmount", "amount")), NcColors.accentInk, strong = true)
            NcInfoRow("订单数", JsonX.i(statement, "orderCount", "count").toString())
            NcInfoRow(
                "费率",
                if (JsonX.d(statement, "commissionRate") > 0) "${(JsonX.d(statement, "commissionRate") * 100).toInt()}%" else "—",
            )
            NcInfoRow("生成时间", Fmt.date(JsonX.l(statement, "createdAt", "settledAt")))
            // Uppercasing makes the check case-insensitive, so "confirmed" also hides the button,
            // while any other status, including blank, shows it.
            if (status.uppercase() != "CONFIRMED") {
                androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                // The click only sets confirmTarget and does not call the repository itself.
                NcSecondaryButton(
                    text = "确认对账",
                    onClick = { confirmTarget.value = statement },
                    modifier = Modifier.fillMaxWidth(),
                    height = 40.dp,
                )
            }
        }
    }
}
