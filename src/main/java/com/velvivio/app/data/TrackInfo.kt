package com.velvivio.app.data

import com.velvivio.core.geo.GeoPoint

/** 轨迹追踪快照：起终点经纬度 + 司机位置 + 订单状态。 */
data class TrackInfo(
    val orderId: Long,
    val status: String,
    val statusName: String,
    val fromAddress: String,
    val toAddress: String,
    val from: GeoPoint?,
    val to: GeoPoint?,
    val driver: GeoPoint?,
    val progress: Int,
    val driverPhone: String = "",
    val driverName: String = "",
    val toPhone: String = "",
)
