/*
 * Pure helpers that turn numbers and codes into display strings. Both date overloads accept
 * seconds or milliseconds.
 */
package com.velvivio.core.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 金额/日期/手机号等格式化。 */
object Fmt {
    fun money(v: Double): String = "¥" + moneyPlain(v)

    /**
     * NaN and infinity print as "0.00". Grouping separators follow the default locale.
     */
    fun moneyPlain(v: Double): String =
        if (v.isNaN() || v.isInfinite()) "0.00" else "%,.2f".format(v)

    /** 大金额缩写：≥1亿→亿，≥1万→万，否则两位小数。 */
    fun moneyShort(v: Double): String = when {
        // Zero and every negative amount show "¥0", so the sign is lost.
        v <= 0.0 -> "¥0"
        v >= 1e8 -> "¥%.2f亿".format(v / 1e8)
        // 123456 gives "¥12.3万", 1e8 gives "¥1.00亿", and 9999.99 falls through to money.
        v >= 1e4 -> "¥%.1f万".format(v / 1e4)
        else -> money(v)
    }

    fun km(v: Double): String = if (v <= 0.0) "—" else "%.1f km".format(v)

    fun date(ts: Long): String {
        if (ts <= 0) return "—"
        // Values below 1e12 are taken as seconds, so 1_000 becomes 1_000_000 ms. The device's
        // default time zone is used.
        val millis = if (ts < 1_000_000_000_000L) ts * 1000 else ts
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))
    }

    fun shortDate(ts: Long): String {
        if (ts <= 0) return "—"
        val millis = if (ts < 1_000_000_000_000L) ts * 1000 else ts
        return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(millis))
    }

    /**
     * "abcdefghijk" becomes "abc****hijk". Anything shorter is returned unchanged.
     */
    fun phoneMask(p: String): String =
        if (p.length >= 11) "${p.substring(0, 3)}****${p.substring(p.length - 4)}" else p

    /**
     * Case-insensitive, so "driver" matches. Any other non-blank role is returned unchanged.
     */
    fun roleName(role: String): String = when (role.uppercase()) {
        "DEMANDER" -> "需求方"
        "DRIVER" -> "司机"
        "INTERMEDIARY" -> "中介方"
        "PLATFORM" -> "平台方"
        else -> role.ifBlank { "未设置" }
    }

    /** 时间戳字符串：纯数字按 [date] 处理，其他原样返回，空白为 "—"。 */
    fun date(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return "—"
        // Numeric input goes through the Long overload, so "0" also shows "—".
        val n = t.toLongOrNull() ?: return t
        return date(n)
    }

    /** 数字状态码 -> 中文。未知码原样显示。 */
    fun statusText(code: Int): String = when (code) {
        0 -> "待接单"
        1 -> "进行中"
        2 -> "已完成"
        3 -> "已取消"
        else -> code.toString()
    }

    /** 文字状态 -> 中文，同 [StatusText.label]。 */
    fun statusText(status: String): String = StatusText.label(status)
}
