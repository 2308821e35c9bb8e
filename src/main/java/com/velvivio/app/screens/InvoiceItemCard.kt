/*
 * Lays out one invoice record from a JSON object as two rows in a column. The first row shows a
 * number label and a status tag, and the second shows the title and the amount with a ¥ prefix.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.TagTone
import java.util.Locale
import kotlin.text.isBlank

internal class InvoiceItemCard(private val item: JsonObject) {
    @Composable
    fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val no = JsonX.s(item, "invoiceNo", "orderNo").let { if (it.isBlank()) "发票申请" else it }
            // weight(1f) gives the label all remaining width, which pushes the status tag to the
            // row's end.
            Text(no, fontSize = NcText.sm, color = NcColors.textTertiary, modifier = Modifier.weight(1f))
            val status =
                JsonX.s(item, "status").uppercase(Locale.ROOT)
            // The status is uppercased with Locale.ROOT, so "issued" also maps to 已开具. Any value
            // not listed, including a blank one, shows 处理中.
            val statusText = when (status) {
                "COMPLETED", "ISSUED" -> "已开具"
                "REJECTED" -> "已驳回"
                else -> "处理中"
            }
            // Every status uses the Neutral tone, so only the text tells the states apart.
            NcTag(statusText, TagTone.Neutral)
        }
        Spacer(Modifier.height(6.dp))
        // Top alignment keeps the title and the amount level at their first line when the title
        // wraps.
        Row(verticalAlignment = Alignment.Top) {
            // A blank title shows 个人 instead of an empty line.
            val title = JsonX.s(item, "title", "invoiceTitle").let { if (it.isBlank()) "个人" else it }
            Text(title, fontSize = NcText.base, color = NcColors.ink, modifier = Modifier.weight(1f))
            val amt = JsonX.d(item, "amount")
            Text("¥${Fmt.moneyPlain(amt)}", fontSize = NcText.base, color = NcColors.ink, fontWeight = FontWeight.Medium)
        }
    }
}
