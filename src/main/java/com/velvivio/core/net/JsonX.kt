/*
 * Reads values from Gson trees without throwing on missing, null or mismatched data, falling back
 * to empty objects, empty arrays, zero, false or an empty string. The vararg readers try keys in
 * order and stop at the first usable value, so callers can list several alias names for one field.
 * list() and total() normalise a paged response body, whether it is a bare array or an object
 * wrapping one.
 */
package com.velvivio.core.net

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** 容错的 JsonElement 取值。 */
object JsonX {
    /**
     * Returns a new empty object for null or non-object input, so callers can chain reads without
     * null checks.
     */
    fun obj(e: JsonElement?): JsonObject =
        if (e != null && e.isJsonObject) e.asJsonObject else JsonObject()

    /** 取子对象，缺失时为空对象。 */
    fun obj(j: JsonObject, key: String): JsonObject = o(j, key)

    /**
     * Gives null when e is not an object or the key is absent; a JSON null value comes back as a
     * JsonNull element, not as Kotlin null.
     */
    fun get(e: JsonElement?, key: String): JsonElement? =
        if (e != null && e.isJsonObject) e.asJsonObject.get(key) else null

    fun arr(e: JsonElement?): JsonArray =
        if (e != null && e.isJsonArray) e.asJsonArray else JsonArray()

    /** 取首个存在且非空的字段，按给定键序。 */
    fun s(o: JsonObject, vararg keys: String): String {
        for (k in keys) {
            val v = o[k] ?: continue
            if (v.isJsonNull) continue
            // A present array or object is passed over like a missing key, and the search goes on
            // to the next key.
            if (v.isJsonPrimitive) return v.asString
        }
        return ""
    }

    fun i(o: JsonObject, vararg keys: String): Int {
        for (k in keys) {
            val v = o[k] ?: continue
            if (v.isJsonNull) continue
            // A primitive that does not parse as an int, such as the string "abc", yields 0 and
            // ends the search, so later keys are not tried.
            if (v.isJsonPrimitive) return try { v.asInt } catch (_: Exception) { 0 }
        }
        return 0
    }

    /**
     * Goes through i(), so the same key order and the 0 default apply.
     */
    fun l(o: JsonObject, vararg keys: String): Long = i(o, *keys).toLong()

    fun d(o: JsonObject, vararg keys: String): Double {
        for (k in keys) {
            val v = o[k] ?: continue
            if (v.isJsonNull) continue
            if (v.isJsonPrimitive) return try { v.asDouble } catch (_: Exception) { 0.0 }
        }
        return 0.0
    }

    fun b(o: JsonObject, vararg keys: String): Boolean {
        for (k in keys) {
            val v = o[k] ?: continue
            if (v.isJsonNull) continue
            if (v.isJsonPrimitive) {
                val p = v.asJsonPrimitive
                return try {
                    // Numbers count as true when nonzero; strings count as true only for "true" in
                    // any case or "1", so "yes" gives false.
                    if (p.isBoolean) p.asBoolean
                    else if (p.isNumber) p.asInt != 0
                    else p.asString.let { it.equals("true", true) || it == "1" }
                } catch (_: Exception) { false }
            }
        }
        return false
    }

    /**
     * Skips keys whose value is not an object, including JSON null.
     */
    fun o(o: JsonObject, vararg keys: String): JsonObject {
        for (k in keys) {
            val v = o[k] ?: continue
            if (v.isJsonObject) return v.asJsonObject
        }
        return JsonObject()
    }

    fun a(o: JsonObject, vararg keys: String): JsonArray {
        for (k in keys) {
            val v = o[k] ?: continue
            if (v.isJsonArray) return v.asJsonArray
        }
        return JsonArray()
    }

    /** 把响应 data 归一成对象列表：兼容裸数组 / {list|records|rows|items|content}。 */
    fun list(e: JsonElement?): List<JsonObject> {
        if (e == null || e.isJsonNull) return emptyList()
        if (e.isJsonArray) return e.asJsonArray.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
        if (e.isJsonObject) {
            val o = e.asJsonObject
            // Only the first wrapper key that is present is checked: if "list" exists but is not
            // an array, the result is empty and "records" and later keys are never consulted.
            val a = o["list"] ?: o["records"] ?: o["rows"] ?: o["items"] ?: o["content"]
            if (a != null && a.isJsonArray) return a.asJsonArray.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
        }
        return emptyList()
    }

    fun total(e: JsonElement?): Int {
        if (e != null && e.isJsonObject) {
            val o = e.asJsonObject
            // An explicit count takes priority over counting, so a page of 10 records with total
            // 57 reports 57.
            o["total"]?.let { if (!it.isJsonNull) return it.asInt }
            o["totalCount"]?.let { if (!it.isJsonNull) return it.asInt }
        }
        // Bare arrays, and objects without a count, fall back to the number of object elements
        // that list() finds.
        return list(e).size
    }

    /** s() with a fallback for a blank result. */
    fun str(o: JsonObject, vararg keys: String, default: String = ""): String = s(o, *keys).ifBlank { default }

    fun getDouble(o: JsonObject, vararg keys: String): Double = d(o, *keys)

    fun getLong(o: JsonObject, vararg keys: String): Long = l(o, *keys)
}
