/*
 * A message list entry; timeText is recomputed from createdAt by Fmt.shortDate on every read.
 */
package com.velvivio.app.data

data class MsgItem(val id: Long, val title: String, val content: String, val isRead: Boolean, val createdAt: Long, val type: String) {
    val timeText: String get() = com.velvivio.core.ui.Fmt.shortDate(createdAt)
}
