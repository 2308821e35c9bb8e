package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText

/**
 * EN: Cached composable lambdas for call sites in Track.kt that capture no state.
 * CN: Track.kt 中不捕获状态的调用点所对应的缓存可组合 lambda。
 */
object ComposableSingletonsTrackKt {

    // EN: Short map hint shown inside an NcCard.
    // CN: 显示在 NcCard 内的简短地图提示。
    internal val mapHint: @Composable ColumnScope.() -> Unit = @Composable {
        // The text and styles are fixed and nothing is captured, so one shared instance serves
        // every use. Any text that depends on state belongs at the call site instead.
        Text(text = "内置仅显示位置关系示意图，真实道路与路况由手机上的地图应用提供（高德/腾讯/百度地图）。", color = NcColors.textTertiary, fontSize = NcText.xs)
    }

    // EN: Full track-diagram hint shown inside an NcCard.
    // CN: 显示在 NcCard 内的完整轨迹示意图提示。
    internal val trackDiagramHint: @Composable ColumnScope.() -> Unit = @Composable {
        // This is styled the same as the short hint above.
        Text(text = "这是 App 内置的轨迹示意图：只画起终点、司机位置与比例尺，不加载地图瓦片。真实道路、路况与导航由手机上的地图应用（高德/腾讯/百度地图）提供 —— 订单页的「在地图中打开 / 导航」就是把位置交给它们。", color = NcColors.textTertiary, fontSize = NcText.xs)
    }
}
