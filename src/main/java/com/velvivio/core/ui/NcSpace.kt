/*
 * Spacing tokens in dp, ordered small to large. page and cardPad repeat the xxl and xl values as
 * separate vals.
 */
package com.velvivio.core.ui

import androidx.compose.ui.unit.dp

/** 间距 token。 */
object NcSpace {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 6.dp
    val md = 8.dp
    val base = 10.dp
    val lg = 12.dp
    val xl = 14.dp
    val xxl = 16.dp
    val xxxl = 20.dp
    val huge = 24.dp
    val page = 16.dp    // 页面左右边距
    /** 卡片内边距。 */
    val cardPad = 14.dp
}
