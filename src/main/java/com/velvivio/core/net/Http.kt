/*
 * Sends requests to a JSON API through OkHttp and returns the data element of its envelope. Each
 * verb builds its request with builder, which rebases the URL and adds query parameters and a
 * bearer header. call sends it through exchange on the IO dispatcher, and unwrap checks both the
 * HTTP status and the envelope code. On a 401 outside /public/ paths, call may refresh the token
 * under refreshLock and retry once. tokenProvider, tokenRefresher and backend are shared mutable
 * settings read on every request, so they must be set before any request that needs them.
 */
package com.velvivio.core.net

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 统一 HTTP 客户端：信封 {code, msg, data}，code 0 为成功，返回解包后的 data；
 * 失败统一抛 ApiException。401 时（/public/ 除外）调用 tokenRefresher 一次，成功则重试。
 */
object Http {
    /** 当前 JWT（重试时取新值）。 */
    var tokenProvider: () -> String? = { null }

    /** 用 refreshToken 换新 accessToken，成功返回 true。 */
    var tokenRefresher: suspend () -> Boolean = { false }

    /**
     * The one setting that points every backend host the code names at another origin, e.g. the stand-in in
     * stubs/ on this machine: system property velvivio.backend ("http://127.0.0.1:8080"). Unset: the given URLs.
     */
    var backend: String? = System.getProperty("velvivio.backend")

    /**
     * Queues concurrent 401 handlers, so each one sees whether an earlier handler already replaced
     * the token before it runs tokenRefresher itself.
     */
    private val refreshLock = Mutex()
    private val gson = Gson()
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by every call: connecting may take up to 15 seconds and each read up to
     * 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Replaces scheme, host and port of [url] by [backend] when it is set. */
    fun rebase(url: String): String {
        // An unset or blank backend returns url unchanged. A trailing slash is trimmed so the
        // joined path does not start with a double slash: a url with path /a/b and query x=1
        // becomes backend + "/a/b?x=1".
        val b = backend?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return url
        // url must be an absolute http or https URL, because toHttpUrl throws on anything else.
        val u = url.toHttpUrl()
        // Only the path and query are carried over, so any path inside backend becomes a prefix
        // and a fragment is dropped.
        return b + u.encodedPath + (u.encodedQuery?.let { "?$it" } ?: "")
    }

    /**
     * get and delete send params as the query string. post and put send body as JSON and add no
     * query parameters.
     */
    suspend fun get(base: String, path: String, params: Map<String, Any?> = emptyMap(), token: String? = null): JsonElement =
        call(path, token) { t -> builder(base, path, params, t).get() }

    suspend fun post(base: String, path: String, body: Map<String, Any?> = emptyMap(), token: String? = null): JsonElement =
        call(path, token) { t -> builder(base, path, emptyMap(), t).post(jsonBody(body)) }

    suspend fun put(base: String, path: String, body: Map<String, Any?> = emptyMap(), token: String? = null): JsonElement =
        call(path, token) { t -> builder(base, path, emptyMap(), t).put(jsonBody(body)) }

    suspend fun delete(base: String, path: String, params: Map<String, Any?> = emptyMap(), token: String? = null): JsonElement =
        call(path, token) { t -> builder(base, path, params, t).delete() }

    /** multipart 上传图片，返回图片地址（data 为字符串或 {url}）。 */
    suspend fun uploadImage(base: String, path: String, file: File, token: String?): String {
        // Because the upload goes through call, it gets the same 401 refresh, and the lambda
        // builds a fresh body from the file for the retry.
        val data = call(path, token) { t ->
            val part: RequestBody = file.asRequestBody("image/${file.extension.ifBlank { "jpeg" }}".toMediaType())
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.name, part).build()
            builder(base, path, emptyMap(), t).post(body)
        }
        // data may come back as a bare string, or as an object that is read through JsonX by the
        // keys url and fileUrl.
        return if (data.isJsonPrimitive) data.asString else JsonX.s(JsonX.obj(data), "url", "fileUrl")
    }

    /**
     * Entries with null values are removed, so those keys never appear in the JSON body.
     */
    private fun jsonBody(body: Map<String, Any?>) = gson.toJson(body.filterValues { it != null }).toRequestBody(json)

    private fun builder(base: String, path: String, params: Map<String, Any?>, token: String?): Request.Builder {
        // base and path are joined after trimming the trailing slash from base, so path must start
        // with "/" to get a separator.
        val url = rebase(base.trimEnd('/') + path).toHttpUrl().newBuilder()
        // Null parameters are skipped, and every other value is sent as its toString().
        params.forEach { (k, v) -> if (v != null) url.addQueryParameter(k, v.toString()) }
        val b = Request.Builder().url(url.build())
        // A null or blank token sends the request with no Authorization header.
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        return b
    }

    private suspend fun call(path: String, token: String?, request: (String?) -> Request.Builder): JsonElement {
        // The first attempt uses only the token the caller passed in; tokenProvider is consulted
        // only for the retry.
        val first = exchange(request(token).build())
        // Any non-401 reply, and a 401 on a /public/ path, goes straight to unwrap, which throws
        // for error statuses.
        if (first.first != 401 || path.startsWith("/public/")) return unwrap(first)
        // 401：静默刷新一次（并发的 401 排队，token 已被别人换新时不再刷新），成功后用新 token 重试
        if (!refreshLock.withLock { tokenProvider() != token || tokenRefresher() }) return unwrap(first)
        // The request is retried exactly once, and a second 401 is thrown as is. A null
        // tokenProvider result falls back to the old token.
        return unwrap(exchange(request(tokenProvider() ?: token).build()))
    }

    private suspend fun exchange(req: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            // The blocking execute runs on the IO dispatcher. A missing body becomes "".
            client.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
        } catch (e: IOException) {
            // Every IOException becomes ApiException with code -1. Other exceptions pass through
            // unchanged.
            throw ApiException(-1, "网络连接失败，请检查网络")
        }
    }

    private fun unwrap(reply: Pair<Int, String>): JsonElement {
        val (status, text) = reply
        // A body that is not a JSON object throws with the HTTP status, and a 401 gets the
        // re-login message.
        val env: JsonObject = runCatching { JsonParser.parseString(text) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiException(status, if (status == 401) "登录已失效，请重新登录" else "服务异常（$status）")
        val code = JsonX.i(env, "code")
        // Success needs both a 2xx status and an envelope code of 0 or 200. Status 200 with code
        // 500 throws code 500, and status 502 with code 0 throws code 502.
        if (status !in 200..299 || (code != 0 && code != 200)) {
            // The message comes from the msg or message key, and a blank one falls back to the
            // generic text that includes the status.
            throw ApiException(if (code != 0) code else status, JsonX.s(env, "msg", "message").ifBlank { "服务异常（$status）" })
        }
        // A missing data key becomes JsonNull, so callers always receive a non-null element.
        return env.get("data") ?: JsonNull.INSTANCE
    }
}
