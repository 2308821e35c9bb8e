/*
 * Renders one notice row of a lazy list. The invoke operator reads the item at the given index as
 * a JSON object and shows its title, a two-line preview and a formatted date in a clickable card.
 * A click writes that same object into the shared detail state, so any code reading that state
 * sees the selected notice.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText

/**
 * `(LazyItemScope, Int) -> Unit` content lambda that renders one notice row.
 * Clicking the card stores the notice as the selected detail.
 */
private class NoticeItemContent(
    private val items: List<Any?>,
    private val detail: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every list element must be a JsonObject; any other item makes this cast throw while the
        // row is composed.
        val n = items[index] as JsonObject
        NcCard(onClick = { detail.value = n }) {
            // A blank title falls back to the fixed "公告" label, so the card never shows an empty
            // heading.
            Text(JsonX.s(n, "title").ifBlank { "公告" }, color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text(JsonX.s(n, "content", "summary"), color = NcColors.textSecondary, fontSize = NcText.sm, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Text(Fmt.date(JsonX.l(n, "createdAt", "publishTime")), color = NcColors.textTertiary, fontSize = NcText.xs)
        }
    }
}
