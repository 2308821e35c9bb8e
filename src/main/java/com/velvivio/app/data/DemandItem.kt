/*
 * Holds one demand list entry with its origin and destination address parts, contacts, cattle and
 * vehicle details, price, timing and the source JsonObject in raw. Two computed properties build
 * the display text for each end of the route from those address parts.
 */
package com.velvivio.app.data

import com.google.gson.JsonObject

// 需求列表项
data class DemandItem(
    val id: Long,
    val orderNo: String,
    val status: String,
    val fromProvince: String,
    val fromCity: String,
    val fromDistrict: String,
    val fromAddress: String,
    val fromContact: String,
    val fromPhone: String,
    val toProvince: String,
    val toCity: String,
    val toDistrict: String,
    val toAddress: String,
    val toContact: String,
    val toPhone: String,
    val cattleType: String,
    val cattleCount: Int,
    val cattleWeight: Double,
    val distance: Double,
    val estimatedPrice: Double,
    val vehicleType: String,
    val vehicleLength: String,
    val pickupTime: String,
    val remark: String,
    val photos: String,
    val healthRemark: String,
    val specialNeeds: String,
    val isUrgent: Int,
    val createdAt: Long,
    val raw: JsonObject
) {
    // 省市区拼接, 全为空时回退到详细地址
    val fromText: String get() =
        listOf(fromProvince, fromCity, fromDistrict)
            .filter { it.isNotBlank() }.joinToString("")
            .ifBlank { fromAddress }

    /**
     * Mirrors fromText for the destination and is recomputed on every read: with toProvince blank,
     * toCity "A" and toDistrict "B" it yields "AB". When all three are blank it yields toAddress,
     * which may itself be blank.
     */
    val toText: String get() =
        listOf(toProvince, toCity, toDistrict)
            .filter { it.isNotBlank() }.joinToString("")
            .ifBlank { toAddress }
}
