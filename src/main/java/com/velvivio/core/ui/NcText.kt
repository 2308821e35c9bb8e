/*
 * Font size tokens in sp, ordered small to large. mdPlus sits between base and lg, and bodyMd
 * repeats md's value.
 */
package com.velvivio.core.ui

import androidx.compose.ui.unit.sp

/** 字号 token（sp）。 */
object NcText {
    val xs = 10.sp
    val sm = 12.sp
    val md = 13.sp
    val base = 14.sp
    val mdPlus = 15.sp
    val lg = 16.sp
    val xl = 18.sp
    val xxl = 20.sp
    val xxxl = 24.sp
    val huge = 30.sp
    val giant = 36.sp
    /** 正文中号，同 md。 */
    val bodyMd = 13.sp
}
