/*
 * Converts Gson JsonObject responses into the app's order, demand, message and profile data
 * classes by reading each field through JsonX with one or more candidate key names. Order, demand
 * and profile results keep the source object in raw, so fields with no property stay reachable.
 * Messages keep only their mapped fields.
 */
package com.velvivio.app.data

import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX

object Maps {
    /**
     * Several fields list alternate keys, for example price from price, totalPrice or finalPrice,
     * so one mapper accepts responses that name a field differently. The id is read through the
     * int reader and then widened to Long.
     */
    fun order(o: JsonObject) = OrderItem(
        id = JsonX.i(o,"id").toLong(),
        orderNo = JsonX.s(o,"orderNo","order_no"),
        status = JsonX.s(o,"status"),
        price = JsonX.d(o,"price","totalPrice","finalPrice"),
        distance = JsonX.d(o,"distance","expectedDistance"),
        fromAddress = JsonX.s(o,"fromAddress","pickupAddress"),
        toAddress = JsonX.s(o,"toAddress","deliveryAddress"),
        fromCity = JsonX.s(o,"fromCity"),
        toCity = JsonX.s(o,"toCity"),
        pickupTime = JsonX.s(o,"pickupTime"),
        deliveryTime = JsonX.s(o,"deliveryTime"),
        driverName = JsonX.s(o,"driverName"),
        cattleCount = JsonX.i(o,"cattleCount"),
        cattleWeight = JsonX.d(o,"cattleWeight"),
        createdAt = JsonX.l(o,"createdAt"),
        raw = o
    )

    /**
     * Maps the same way as order: orderNo also accepts demandNo, and estimatedPrice also accepts
     * quotedPrice. isUrgent stays the Int that JsonX.i returns, not a Boolean.
     */
    fun demand(o: JsonObject) = DemandItem(
        id = JsonX.i(o,"id").toLong(),
        orderNo = JsonX.s(o,"orderNo","demandNo"),
        status = JsonX.s(o,"status"),
        fromProvince = JsonX.s(o,"fromProvince"),
        fromCity = JsonX.s(o,"fromCity"),
        fromDistrict = JsonX.s(o,"fromDistrict"),
        fromAddress = JsonX.s(o,"fromAddress"),
        fromContact = JsonX.s(o,"fromContact"),
        fromPhone = JsonX.s(o,"fromPhone"),
        toProvince = JsonX.s(o,"toProvince"),
        toCity = JsonX.s(o,"toCity"),
        toDistrict = JsonX.s(o,"toDistrict"),
        toAddress = JsonX.s(o,"toAddress"),
        toContact = JsonX.s(o,"toContact"),
        toPhone = JsonX.s(o,"toPhone"),
        cattleType = JsonX.s(o,"cattleType"),
        cattleCount = JsonX.i(o,"cattleCount"),
        cattleWeight = JsonX.d(o,"cattleWeight"),
        distance = JsonX.d(o,"distance"),
        estimatedPrice = JsonX.d(o,"estimatedPrice","quotedPrice"),
        vehicleType = JsonX.s(o,"vehicleType"),
        vehicleLength = JsonX.s(o,"vehicleLength"),
        pickupTime = JsonX.s(o,"pickupTime"),
        remark = JsonX.s(o,"remark"),
        photos = JsonX.s(o,"photos"),
        healthRemark = JsonX.s(o,"healthRemark"),
        specialNeeds = JsonX.s(o,"specialNeeds"),
        isUrgent = JsonX.i(o,"isUrgent"),
        createdAt = JsonX.l(o,"createdAt"),
        raw = o
    )

    /**
     * ifBlank swaps an empty or whitespace-only title for "通知", so title is never blank. createdAt
     * may come from sendTime.
     */
    fun message(o: JsonObject) = MsgItem(
        id = JsonX.i(o,"id").toLong(),
        title = JsonX.s(o,"title","typeName").ifBlank { "通知" },
        content = JsonX.s(o,"content","body"),
        isRead = JsonX.b(o,"isRead","read"),
        createdAt = JsonX.l(o,"createdAt","sendTime"),
        type = JsonX.s(o,"type","notificationType")
    )

    /**
     * role falls back to fallbackRole when it reads blank. verified is true if either flag reads
     * true or if status is exactly "APPROVED". For example, verified false with status APPROVED
     * still gives true.
     */
    fun profile(o: JsonObject, fallbackRole: String) = ProfileInfo(
        nickname = JsonX.s(o, "nickname", "name", "realName"),
        avatar = JsonX.s(o, "avatar"),
        phone = JsonX.s(o, "mobile", "phone"),
        role = JsonX.s(o, "role").ifBlank { fallbackRole },
        verified = JsonX.b(o, "verified", "certified") || JsonX.s(o, "status") == "APPROVED",
        balance = JsonX.d(o, "balance", "availableBalance"),
        totalOrders = JsonX.i(o, "totalOrders", "orderCount"),
        rating = JsonX.d(o, "rating", "score"),
        raw = o
    )
}
