/*
 * Compose color tokens: branded groups first, then aliases for older screens. Every entry is an
 * independent val, so screens using an alias do not follow a change to the grouped token it
 * matches.
 */
package com.velvivio.core.ui

import androidx.compose.ui.graphics.Color

/** 牛车车颜色 token。 */
object NcColors {
    // ── 品牌 ───────────────────────────────────────
    val primary = Color(0xFF3ECF8E)
    /**
     * Same value as primaryDeep.
     */
    val primaryHover = Color(0xFF24B47E)
    val accentInk = Color(0xFF1A7A45)        // 强调色字（链接/图标/小字）
    val onPrimary = Color(0xFF171717)        // primary 底上的字/图标
    val onPrimarySoft = Color(0xB8171717)    // onPrimary @ 0.72
    val ink = Color(0xFF171717)
    // ── 文字 ───────────────────────────────────────
    val textPrimary = Color(0xFF171717)
    val textSecondary = Color(0xFF5E5E5E)
    /**
     * Close to textSecondary but a distinct value.
     */
    val textTertiary = Color(0xFF6B6B6B)
    val textDisabled = Color(0xFFAFAFAF)
    val textInverse = Color(0xFFFFFFFF)      // 深色底上的白字
    // ── 边框 ───────────────────────────────────────
    val border = Color(0xFFE2E2E2)
    val borderLight = Color(0xFFEFEFEF)
    /**
     * Same value as ink and textPrimary.
     */
    val borderStrong = Color(0xFF171717)
    // ── 背景 ───────────────────────────────────────
    val bgPage = Color(0xFFF3F3F3)           // 页面灰
    val bgSunken = Color(0xFFEFEFEF)         // 下沉 / 次级容器底
    val bgCard = Color(0xFFFFFFFF)           // 卡片底
    // ── 状态 ───────────────────────────────────────
    val error = Color(0xFFC8102E)
    val errorBg = Color(0xFFFDEDEF)
    // ── 遮罩 ───────────────────────────────────────
    val veilMedia = Color(0x8CFFFFFF)        // 白色半透明遮罩
    // ── 别名与补充 ─────────────────────────────────
    // Older screens use these names. Most repeat a value from above; each is a separate token.
    val primarySoft = Color(0xFFE7F8EF)      // primary 浅底
    val primaryTint = Color(0xFFEFFAF4)      // 更浅的 primary 底（小标签）
    val primaryMid = Color(0xFF31C285)
    /**
     * Same value as primaryHover.
     */
    val primaryDeep = Color(0xFF24B47E)
    val primaryInk = Color(0xFF1A7A45)
    val link = Color(0xFF1A7A45)
    val text = Color(0xFF171717)
    val textMain = Color(0xFF171717)
    val textPri = Color(0xFF171717)
    val textBody = Color(0xFF5E5E5E)
    val textSub = Color(0xFF5E5E5E)
    val inkSub = Color(0xFF5E5E5E)
    val textMuted = Color(0xFF6B6B6B)
    val OnSurfaceMute = Color(0xFF6B6B6B)
    val divider = Color(0xFFEFEFEF)
    val lineSoft = Color(0xFFEFEFEF)
    val borderSubtle = Color(0xFFEFEFEF)
    val bg = Color(0xFFF3F3F3)
    val surface = Color(0xFFFFFFFF)
    val white = Color(0xFFFFFFFF)
    val danger = Color(0xFFC8102E)
    /**
     * Reuses the value of accentInk, link and primaryInk rather than a separate green.
     */
    val success = Color(0xFF1A7A45)
    /**
     * info and amber are the only hues outside the green, gray and red families.
     */
    val info = Color(0xFF2F6BD8)
    val amber = Color(0xFFB26A00)
}
