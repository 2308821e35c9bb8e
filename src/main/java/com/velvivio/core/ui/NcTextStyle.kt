package com.velvivio.core.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 行高 token（sp）。 */
object NcLineHeight {
    val xs = 14.sp
    val sm = 18.sp
    val md = 20.sp
    val base = 22.sp
    val lg = 24.sp
}

/**
 * Ready-made text styles. Each sets a color, so a Text given one of these without its own color
 * draws in that color.
 */
object NcTextStyle {
    /** 页面大标题。 */
    val h1 = TextStyle(fontSize = NcText.xl, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp, color = NcColors.ink)
    /** 卡片 / 分组标题。 */
    val h2 = TextStyle(fontSize = NcText.mdPlus, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, color = NcColors.ink)
    /** 小标题。 */
    val h3 = TextStyle(fontSize = NcText.base, fontWeight = FontWeight.Medium, lineHeight = 20.sp, color = NcColors.ink)
    val body = TextStyle(fontSize = NcText.base, lineHeight = NcLineHeight.base, color = NcColors.textPrimary)
    val caption = TextStyle(fontSize = NcText.sm, lineHeight = NcLineHeight.sm, color = NcColors.textTertiary)
}
