package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText

/**
 * EN: Cached composable lambdas for call sites in Waybill.kt that capture no state.
 * CN: Waybill.kt 中不捕获状态的调用点所对应的缓存可组合 lambda。
 */
object ComposableSingletonsWaybillKt {

    // EN: Electronic waybill hint shown inside an NcCard.
    // CN: 显示在 NcCard 内的电子运单提示。
    internal val waybillHint: @Composable ColumnScope.() -> Unit = @Composable {
        // This is static text with no captured state. If the wording ever needs order data, it
        // must move back to its call site.
        Text(text = "电子运单由平台按订单实时生成，信息与订单一致；如需纸质凭证请联系平台客服。", color = NcColors.textTertiary, fontSize = NcText.xs)
    }
}
