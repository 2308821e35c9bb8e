/*
 * Holds one order as built by Maps.order, with counts, prices and timestamps already typed. The
 * source JsonObject is kept in raw for fields that have no property.
 */
package com.velvivio.app.data

import com.google.gson.JsonObject

data class OrderItem(
    val id: Long, val orderNo: String, val status: String, val price: Double, val distance: Double,
    val fromAddress: String, val toAddress: String, val fromCity: String, val toCity: String,
    val pickupTime: String, val deliveryTime: String, val driverName: String,
    val cattleCount: Int, val cattleWeight: Double, val createdAt: Long,
    val raw: JsonObject
)
