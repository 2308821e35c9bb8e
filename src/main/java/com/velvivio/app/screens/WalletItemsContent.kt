/*
 * Composable for one wallet list row that draws the item at the given index.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class WalletItemsContent(
    private val items: List<JsonObject>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            // The index must lie within items.
            TransactionRow(items[index])
        }
}
