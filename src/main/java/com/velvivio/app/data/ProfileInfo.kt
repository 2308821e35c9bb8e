/*
 * User profile built by Maps.profile, keeping the source JsonObject in raw.
 */
package com.velvivio.app.data

import com.google.gson.JsonObject

data class ProfileInfo(val nickname: String, val avatar: String, val phone: String, val role: String, val verified: Boolean, val balance: Double, val totalOrders: Int, val rating: Double, val raw: JsonObject)
