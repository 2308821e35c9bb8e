package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.velvivio.core.ui.NcEmpty

/**
 * EN: Cached composable lambdas for call sites in TripRecords.kt that capture no state.
 * CN: TripRecords.kt 中不捕获状态的调用点所对应的缓存可组合 lambda。
 */
object ComposableSingletonsTripRecordsKt {

    // EN: Empty-state list item.
    // CN: 空状态列表项。
    internal val emptyTierItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // This item appears when the chosen tier has no records, and the same instance is reused
        // each time.
        NcEmpty(text = "该档位暂无记录")
    }
}
