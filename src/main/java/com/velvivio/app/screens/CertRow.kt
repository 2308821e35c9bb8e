/*
 * Renders one certificate from a JSON object as a Compose row: a type label, a status tag, the
 * number and validity dates, an expiry hint, an optional remark and an optional thumbnail. The
 * expiry hint comes from daysUntil, which parses the expire date string and yields null when it
 * cannot, and in that case the hint is left out.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.TagTone
import java.util.Calendar

@Composable
internal fun CertRow(cert: JsonObject) {
    val ct = JsonX.s(cert, "certType").uppercase()
    // certType is matched after uppercasing, so letter case does not matter; an unknown type shows
    // the raw value, and a blank one falls back to the generic label.
    val typeName = when (ct) {
        "HEALTH" -> "健康证"
        "QUARANTINE" -> "检疫证"
        "TRANSPORT" -> "运输证"
        else -> JsonX.s(cert, "certType").ifBlank { "证件" }
    }
    val status = JsonX.i(cert, "status")
    val expireDate = JsonX.s(cert, "expireDate")
    // This is null when expireDate is blank or not a year-month-day string, so the hint block
    // below is skipped.
    val days = daysUntil(expireDate)
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(typeName, color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(6.dp))
                NcTag(
                    text = when (status) {
                        1 -> "已核验"
                        2 -> "已拒绝"
                        else -> "待核验"
                    },
                    tone = when (status) {
                        1 -> TagTone.Outline
                        2 -> TagTone.Error
                        else -> TagTone.Neutral
                    }
                )
            }
            Spacer(Modifier.height(4.dp))
            Text("编号 " + JsonX.s(cert, "certNo").ifBlank { "—" }, color = NcColors.textSecondary, fontSize = NcText.xs)
            Text("有效期 " + JsonX.s(cert, "issueDate").ifBlank { "—" } + " 至 " + expireDate.ifBlank { "—" }, color = NcColors.textTertiary, fontSize = NcText.xs)
            if (days != null) {
                Spacer(Modifier.height(4.dp))
                // For example, days = -3 shows the expired text with 3, days = 30 is still in the
                // warning band, and 31 shows the neutral valid text.
                val (txt, c) = when {
                    days < 0 -> "已过期 ${-days} 天，请尽快更新" to NcColors.error
                    days <= 30 -> "还有 $days 天到期" to NcColors.accentInk
                    else -> "有效期内" to NcColors.textTertiary
                }
                Text(txt, color = c, fontSize = NcText.xs)
            }
            if (JsonX.s(cert, "remark").isNotBlank()) {
                Text(JsonX.s(cert, "remark"), color = NcColors.textTertiary, fontSize = NcText.xs)
            }
        }
        // The thumbnail is drawn only for a non-blank URL, cropped into a fixed 56dp square to the
        // right of the text column.
        val img = JsonX.s(cert, "imageUrl")
        if (img.isNotBlank()) {
            AsyncImage(
                model = img, contentDescription = "证件照片",
                modifier = Modifier
                    .width(56.dp).height(56.dp)
                    .background(NcColors.bgSunken, RoundedCornerShape(NcRadius.sm)),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/** 粗略判断是否为日期串。 */
internal fun isDateLike(v: String): Boolean =
    Regex("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}$").matches(v.trim())

/** 距今天数（负数=已过期），无法解析返回 null */
internal fun daysUntil(date: String): Long? {
    // Accepts - or / separators with one- or two-digit month and day; anything else, such as a
    // trailing time, returns null.
    val m = Regex("^(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})$").find(date.trim()) ?: return null
    return try {
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, hence the -1. Setting 23:59:59 keeps the expiry day
        // valid until it ends, and truncating division turns an expiry less than a day past into
        // 0, not -1.
        cal.set(m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt(), 23, 59, 59)
        (cal.timeInMillis - System.currentTimeMillis()) / 86_400_000
    } catch (e: Throwable) { null }
}
