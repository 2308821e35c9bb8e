/*
 * Composable list item showing the total trip count read through tripRecordsTotal, plus a note
 * that the current tier filters only among already loaded records, in extra-small tertiary text.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText

/** 行程记录页共计提示行。 */
internal class TripRecordsTotalHeader(
    private val total: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The item scope is not used; the text is the whole item.
     */
    @Composable
    override fun invoke(
        item: LazyItemScope
    ) {
        Text(
            text = "共 ${tripRecordsTotal(total)} 趟 · 当前档位在已加载记录中筛选",
            fontSize = NcText.xs,
            color = NcColors.textTertiary
        )
    }
}
