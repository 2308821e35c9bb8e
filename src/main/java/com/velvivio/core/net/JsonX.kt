package com.velvivio.core.net

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** 容错的 JsonElement 取值。 */
object JsonX {
    fun JsonElement?.obj(): JsonObject =
        if (this != null && this.isJsonObject) this.asJsonObject else JsonObject()

    fun JsonElement?.get(key: String): JsonElement? =
        if (this != null && this.isJsonObject) this.asJsonObject.get(key) else null

    fun JsonElement?.arr(): JsonArray =
        if (this != null && this.isJsonArray) this.asJsonArray else JsonArray()

    /** 取首个存在且非空的字段，按给定键序。 */
    fun JsonObject.s(vararg keys: String): String {
        for (k in keys) {
            val v = this[k] ?: continue
            if (v.isJsonNull) continue
            if (v.isJsonPrimitive) return v.asString
        }
        return ""
    }

    /**
     * An unparseable primitive returns 0 at once, without trying later keys; a numeric 12.5 reads
     * as 12.
     */
    fun JsonObject.i(vararg keys: String): Int {
        for (k in keys) {
            val v = this[k] ?: continue
            if (v.isJsonNull) continue
            if (v.isJsonPrimitive) return try { v.asInt } catch (_: Exception) { 0 }
        }
        return 0
    }

    /**
     * Parsed through Int, so values outside the Int range do not come back intact.
     */
    fun JsonObject.l(vararg keys: String): Long = i(*keys).toLong()

    fun JsonObject.d(vararg keys: String): Double {
        for (k in keys) {
            val v = this[k] ?: continue
            if (v.isJsonNull) continue
            if (v.isJsonPrimitive) return try { v.asDouble } catch (_: Exception) { 0.0 }
        }
        return 0.0
    }

    /**
     * Numbers are true when nonzero; strings only for "true" in any case or "1".
     */
    fun JsonObject.b(vararg keys: String): Boolean {
        for (k in keys) {
            val v = this[k] ?: continue
            if (v.isJsonNull) continue
            if (v.isJsonPrimitive) {
                val p = v.asJsonPrimitive
                return try {
                    if (p.isBoolean) p.asBoolean
                    else if (p.isNumber) p.asInt != 0
                    else p.asString.let { it.equals("true", true) || it == "1" }
                } catch (_: Exception) { false }
            }
        }
        return false
    }

    fun JsonObject.o(vararg keys: String): JsonObject {
        for (k in keys) {
            val v = this[k] ?: continue
            if (v.isJsonObject) return v.asJsonObject
        }
        return JsonObject()
    }

    fun JsonObject.a(vararg keys: String): JsonArray {
        for (k in keys) {
            val v = this[k] ?: continue
            if (v.isJsonArray) return v.asJsonArray
        }
        return JsonArray()
    }

    /** 把响应 data 归一成对象列表：兼容裸数组 / {list|records|rows|items|content}。 */
    fun JsonElement?.list(): List<JsonObject> {
        if (this == null || this.isJsonNull) return emptyList()
        if (this.isJsonArray) return this.asJsonArray.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
        if (this.isJsonObject) {
            val o = this.asJsonObject
            // The first key present wins even if its value is not an array, which gives an empty
            // list.
            val a = o["list"] ?: o["records"] ?: o["rows"] ?: o["items"] ?: o["content"]
            if (a != null && a.isJsonArray) return a.asJsonArray.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
        }
        return emptyList()
    }

    /**
     * Without total or totalCount this falls back to the row count of this response.
     */
    fun JsonElement?.total(): Int {
        if (this != null && this.isJsonObject) {
            val o = this.asJsonObject
            o["total"]?.let { if (!it.isJsonNull) return it.asInt }
            o["totalCount"]?.let { if (!it.isJsonNull) return it.asInt }
        }
        return this.list().size
    }
}
