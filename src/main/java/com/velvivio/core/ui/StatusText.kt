package com.velvivio.core.ui

/** Status dictionary: raw status -> Chinese label. */
object StatusText {
  /**
   * Matching ignores case, so "published" also maps to its label. An unknown status is shown
   * unchanged, and a blank one shows as "—" so the cell never renders empty.
   */
  fun label(status: String): String = when (status.uppercase()) {
    "DRAFT" -> "草稿"
    "PUBLISHED" -> "待接单"
    "GRABBED" -> "已抢单"
    "ARRIVED_START" -> "已到装车地"
    "LOADING" -> "装车中"
    "LOADED" -> "已装车"
    "TRANSPORTING" -> "运输中"
    "ARRIVED_END" -> "已到卸车地"
    "UNLOADING" -> "卸车中"
    "UNLOADED" -> "已卸车"
    "PENDING_SETTLEMENT" -> "待结算"
    "COMPLETED" -> "已完成"
    "CANCELLED" -> "已取消"
    "PENDING" -> "待审核"
    "APPROVED" -> "已通过"
    "REJECTED" -> "已驳回"
    else -> status.ifBlank { "—" }
  }

  /** Map a status to a tag tone name. */
  fun tone(status: String): String = when (status.uppercase()) {
    "PUBLISHED" -> "em"
    "GRABBED", "LOADING", "TRANSPORTING", "UNLOADING" -> "em"
    "COMPLETED", "APPROVED", "UNLOADED" -> "outline"
    "CANCELLED", "REJECTED" -> "error"
    else -> "neutral"
  }

  /** The statuses of a waybill that is in progress. */
  val inProgress = listOf(
    "GRABBED", "ARRIVED_START", "LOADING", "LOADED",
    "TRANSPORTING", "ARRIVED_END", "UNLOADING", "UNLOADED",
  )
}
