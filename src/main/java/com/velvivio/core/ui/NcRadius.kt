package com.velvivio.core.ui

import androidx.compose.ui.unit.dp

/** 圆角 token。 */
object NcRadius {
    val sm = 4.dp
    val md = 8.dp
    val lg = 12.dp
    val xl = 16.dp
    /**
     * Exceeds half of any normal height, giving fully rounded ends.
     */
    val pill = 999.dp   // 胶囊 / 圆形
    /** 卡片圆角，同 lg。 */
    val card = 12.dp
    /** 按钮圆角，同 md。 */
    val button = 8.dp
}
