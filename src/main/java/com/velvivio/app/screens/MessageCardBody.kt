package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * This extends ColumnScope, so the header row, spacer and content stack in the caller's Column.
 */
@Composable
fun ColumnScope.MessageCardBody(m: com.velvivio.app.data.MsgItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
                            // The 7dp dot and its 8dp gap appear only for unread items, which
                            // shifts the title right.
                            if (!m.isRead) {
                                Box(modifier = Modifier.size(7.dp).background(com.velvivio.core.ui.NcColors.error, RoundedCornerShape(com.velvivio.core.ui.NcRadius.pill)))
                                Spacer(Modifier.width(8.dp))
                            }
                            // A blank title shows "通知". weight(1f) gives the title the leftover
                            // width, pushing the date to the row's end.
                            Text(
                                m.title.ifBlank { "通知" },
                                fontSize = com.velvivio.core.ui.NcText.base,
                                color = com.velvivio.core.ui.NcColors.ink,
                                fontWeight = if (m.isRead) FontWeight.Normal else FontWeight.Medium,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                com.velvivio.core.ui.Fmt.shortDate(m.createdAt),
                                fontSize = com.velvivio.core.ui.NcText.xs,
                                color = com.velvivio.core.ui.NcColors.textTertiary,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // Content is capped at two lines and ends with an ellipsis when longer.
                        Text(
                            m.content,
                            fontSize = com.velvivio.core.ui.NcText.sm,
                            color = com.velvivio.core.ui.NcColors.textSecondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
}
