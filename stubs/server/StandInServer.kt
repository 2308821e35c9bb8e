/*
 * Stand-in for the app's backend (which cannot be had here): an in-memory HTTP server on loopback that serves every
 * call the app makes (see ../shared/BACKEND.md) under /admin-api/v1, the update manifest at
 * /app/version-<channel>.json and its APK download. State lives in memory and every reply is built from what was
 * stored or sent; only market prices, announcements, coupons, pricing and the update manifest come from data.json.
 * Envelope {code, msg, data}; errors HTTP 400/404 with a readable msg; auth failure HTTP 401 {code:401}.
 * Run: StandInServer(port, dataFile).start() in tests, or main(args) = [port (8080)] [data file (stubs/server/data.json)].
 * Written only against the JDK's com.sun.net.httpserver and Gson.
 */
package com.velvivio.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

// ---- small JsonObject helpers (stored records are JsonObjects, replies are copies of them) ----
private fun JsonObject.s(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
private fun JsonObject.d(k: String): Double = get(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() } ?: 0.0
private fun JsonObject.i(k: String): Int = d(k).toInt()
private fun JsonObject.b(k: String): Boolean = get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
    ?.let { if (it.isBoolean) it.asBoolean else it.asString == "1" || it.asString.equals("true", true) } ?: false
private fun JsonObject.put(k: String, v: Any?): JsonObject {
    when (v) {
        null -> add(k, JsonNull.INSTANCE); is String -> addProperty(k, v); is Number -> addProperty(k, v)
        is Boolean -> addProperty(k, v); is JsonElement -> add(k, v)
        is Collection<*> -> add(k, JsonArray().apply { v.forEach { add(it as JsonElement) } })
        else -> addProperty(k, v.toString())
    }
    return this
}
private fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { put(it.first, it.second) } }
private fun arr(list: List<JsonElement>) = JsonArray().apply { list.forEach { add(it) } }
private fun round2(v: Double) = (v * 100).roundToLong() / 100.0

class StandInServer(port: Int = 0, dataFile: File? = null) {
    private class ApiError(val status: Int, val code: Int, msg: String) : Exception(msg)

    private class Req(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject,
                      val headers: Headers, val raw: ByteArray) {
        lateinit var me: JsonObject
        var token = ""
        fun has(k: String) = (body.has(k) && !body.get(k).isJsonNull) || query.containsKey(k)
        fun str(k: String): String = body.get(k)?.let { if (it.isJsonNull) null else if (it.isJsonPrimitive) it.asString else it.toString() }
            ?: query[k] ?: ""
        fun num(k: String): Double = str(k).trim().toDoubleOrNull() ?: 0.0
        fun int(k: String): Int = num(k).toInt()
        fun bool(k: String): Boolean = str(k).let { it.equals("true", true) || it == "1" }
    }

    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val h: Req.(List<String>) -> Any?)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any()
    private val random = SecureRandom()
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    private val data: JsonObject = loadData(dataFile)
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-http").apply { isDaemon = true } }
    private val routes = mutableListOf<Route>()
    @Volatile private var running = false

    /**
     * Every record lives only in these in-memory maps, with ids per table counted up from 1 in
     * seqs. All state is lost when the process stops, and data.json is read once and never written
     * back, whereas a real backend keeps its data across restarts.
     */
    private val tables = HashMap<String, MutableList<JsonObject>>()
    private val seqs = HashMap<String, Int>()
    private val fileBytes = HashMap<Int, ByteArray>()
    private val smsCodes = HashMap<String, Pair<String, Long>>()      // phone -> code, expiry (ms)
    private val access = HashMap<String, Pair<Int, Long>>()           // access token -> userId, expiry (ms)
    private val refresh = HashMap<String, Int>()                      // refresh token -> userId
    private val failures = mutableListOf<Triple<String, Int, String>>()
    private val delays = mutableListOf<Pair<String, Long>>()
    private val subscribers = ConcurrentHashMap<Int, CopyOnWriteArrayList<LinkedBlockingQueue<String>>>()
    private val updates = HashMap<String, Pair<JsonObject, ByteArray>>() // channel -> manifest, apk bytes

    val origin: String get() = "http://127.0.0.1:${server.address.port}"
    @Volatile var tokenTtlSeconds: Long = 7200
    /** Seconds between `: ping` comments on the message stream. */
    @Volatile var pingSeconds: Long = 15
    /** While true the message stream is down: new streams are refused and open ones pass nothing on ([dropStreams] ends them). */
    @Volatile var streamDown = false

    init {
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        data.getAsJsonObject("updates")?.entrySet()?.forEach { (channel, e) ->
            val m = e.asJsonObject
            val size = m.i("apkSize").takeIf { it > 0 } ?: 65536
            // Each channel in data.json gets a package of apkSize bytes (65536 when that is
            // missing or not above zero) that repeats one line of text naming the version and
            // channel. Its size and md5 are true for those bytes, but unlike a real update it is
            // not an installable APK.
            val seed = "velvivio ${m.s("versionName")} (${m.i("versionCode")}) $channel\n".toByteArray()
            publishUpdate(channel, m.i("versionCode"), m.s("versionName"), ByteArray(size) { seed[it % seed.size] },
                m.b("force"), m.s("changelog"), m.s("publishedAt"))
        }
        routes()
    }

    // =================================== test hooks ===================================
    fun start(): StandInServer { running = true; server.start(); return this }
    fun stop() {
        running = false; dropStreams()
        server.stop(0); pool.shutdownNow()
    }
    fun smsCode(phone: String): String? = synchronized(lock) { smsCodes[phone]?.first }
    /**
     * Keeps the tokens but sets every expiry to 0, so authUser answers 401 on the next
     * authenticated call while refresh tokens still work.
     */
    fun expireAllAccessTokens() = synchronized(lock) { access.replaceAll { _, v -> v.first to 0L } }
    fun revokeRefreshTokens() = synchronized(lock) { refresh.clear() }
    /**
     * Queues a one-shot failure. The first later API or stream request whose path, with the base
     * prefix removed, ends with pathSuffix consumes it in dispatchFailure, and its route is never
     * run. The reply is HTTP 401 for code 401, HTTP 500 for codes of 500 and above, and HTTP 400
     * for any other code, with the given code and msg in the body. Manifest, download and file
     * requests never consume it.
     */
    fun failNext(pathSuffix: String, code: Int = 500, msg: String = "服务繁忙") = synchronized(lock) { failures += Triple(pathSuffix, code, msg); Unit }
    /** The next call whose path ends with [pathSuffix] is answered [ms] later. */
    fun delayNext(pathSuffix: String, ms: Long) = synchronized(lock) { delays += pathSuffix to ms; Unit }
    fun dropStreams() = subscribers.values.forEach { qs -> qs.forEach { it.offer(STOP) } }
    fun pushMessage(phone: String, title: String, content: String, type: String = "system", orderId: Long = 0, silent: Boolean = false): Long =
        synchronized(lock) { notify(userBy(phone) ?: error("no user $phone"), title, content, type, orderId.toInt(), silent).i("id").toLong() }
    fun seedUser(phone: String, password: String, role: String, nickname: String = ""): Int =
        synchronized(lock) { (userBy(phone) ?: createUser(phone, password, role.uppercase(), nickname)).i("id") }
    /** A copy of the stored user (password included), or null. */
    fun user(phone: String): JsonObject? = synchronized(lock) { userBy(phone)?.deepCopy() }
    /** Copies of a table's records: users, demands, orders, timeline, locations, transactions, messages, vehicles,
     *  addresses, feedback, healthCerts, weighingSlips, invoices, reviews, coupons, invites, commissions, statements, files. */
    fun records(table: String): List<JsonObject> = synchronized(lock) { tbl(table).map { it.deepCopy() } }
    fun locationReports(): List<JsonObject> = records("locations")
    fun messagesOf(phone: String): List<JsonObject> = synchronized(lock) {
        val id = userBy(phone)?.i("id") ?: 0; tbl("messages").filter { it.i("userId") == id }.map { it.deepCopy() } }
    /** Settles a paper in review: kind = "verify" (id = userId), "vehicle" or "healthCert"; status APPROVED/REJECTED (a certificate: 1/2, as its row reads). */
    fun review(kind: String, id: Int, approve: Boolean, reason: String = "") = synchronized(lock) {
        val rec = when (kind) {
            "verify" -> userById(id)?.getAsJsonObject("verify"); "vehicle" -> find("vehicles", id)
            else -> find("healthCerts", id)
        } ?: error("no $kind $id")
        rec.put("status", if (kind == "healthCert") (if (approve) 1 else 2) else if (approve) "APPROVED" else "REJECTED").put("rejectReason", if (approve) "" else reason)
        if (kind == "vehicle") rec.put("auditStatus", rec.s("status"))
        val owner = if (kind == "verify") id else rec.i("userId")
        userById(owner)?.let { notify(it, if (approve) "审核已通过" else "审核未通过", "您提交的${KIND_NAMES[kind] ?: "资料"}" +
            (if (approve) "已通过审核" else "未通过审核：$reason"), "system", 0, false) }
        Unit
    }
    /** Records an invitation of [inviteePhone] by the intermediary [intermediaryPhone] (status PENDING); returns its id. */
    fun addInvite(intermediaryPhone: String, inviteePhone: String): Int = synchronized(lock) {
        invite(userBy(intermediaryPhone) ?: error("no user $intermediaryPhone"), userBy(inviteePhone) ?: error("no user $inviteePhone")).i("id") }
    /** Publishes an update for [channel]; the manifest's size and md5 come from [apk]. */
    fun publishUpdate(channel: String, versionCode: Int, versionName: String, apk: ByteArray, force: Boolean = false,
                      changelog: String = "", publishedAt: String = LocalDate.now(zone).toString()) = synchronized(lock) {
        val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }
        updates[channel] = obj("versionCode" to versionCode, "versionName" to versionName, "changelog" to changelog, "force" to force,
            "size" to apk.size.toLong(), "md5" to md5, "publishedAt" to publishedAt,
            "url" to "https://updates.example/app/download/velvivio-$channel-$versionCode.apk") to apk
        Unit
    }
    fun inviteCodeOf(phone: String): String = synchronized(lock) { inviteCode(userBy(phone) ?: error("no user $phone")) }

    // =================================== plumbing ===================================
    private fun loadData(f: File?): JsonObject {
        val file = f ?: File("stubs/server/data.json").takeIf { it.isFile }
        return file?.let { JsonParser.parseString(it.readText()).asJsonObject } ?: JsonObject()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val full = ex.requestURI.rawPath
            when {
                full.startsWith("/app/version-") && full.endsWith(".json") -> return manifest(ex, full)
                full.startsWith("/app/download/") -> return download(ex, full)
                !full.startsWith(BASE) -> throw ApiError(404, 404, "接口不存在")
            }
            val path = full.removePrefix(BASE)
            if (path.startsWith("/files/")) return serveFile(ex, path)
            val raw = ex.requestBody.readBytes()
            val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val text = String(raw, Charsets.UTF_8).trim()
            val body = if (ct.startsWith("multipart/") || text.isEmpty()) JsonObject()
                else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { throw ApiError(400, 400, "请求格式错误") }
            val req = Req(ex.requestMethod.uppercase(), path, parseQuery(ex.requestURI.rawQuery), body, ex.requestHeaders, raw)
            if (path == "/app/message/stream") return stream(ex, req)
            // Every API route runs under the one lock, so requests never interleave and table
            // access is serialised. The delayNext sleep is taken before the lock, so a held-back
            // call does not stall the others.
            holdBack(path)
            val result = synchronized(lock) { dispatch(req) }
            send(ex, 200, obj("code" to 0, "msg" to "ok", "data" to toJson(result)))
        } catch (e: ApiError) {
            send(ex, e.status, obj("code" to e.code, "msg" to e.message))
        } catch (e: Exception) {
            send(ex, 500, obj("code" to 500, "msg" to "服务异常：${e.message ?: e.javaClass.simpleName}"))
        }
    }

    private fun toJson(v: Any?): JsonElement = when (v) {
        null, Unit -> JsonNull.INSTANCE; is JsonElement -> v; is String -> com.google.gson.JsonPrimitive(v)
        is List<*> -> arr(v.map { toJson(it) }); else -> gson.toJsonTree(v)
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonElement) = runCatching {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
    }.also { ex.close() }

    private fun parseQuery(q: String?): Map<String, String> = q.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun on(method: String, pattern: String, auth: Boolean = !pattern.startsWith("/public/"), h: Req.(List<String>) -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), auth, h)
    }

    private fun dispatch(q: Req): Any? {
        dispatchFailure(q)
        val segs = q.path.trim('/').split('/')
        for (r in routes) {
            if (r.method != q.method || r.parts.size != segs.size) continue
            val args = ArrayList<String>()
            val ok = r.parts.indices.all { k ->
                val p = r.parts[k]; val s = segs[k]
                when (p) {
                    "{r}" -> (s in ROLE_PATHS).also { if (it) args += s }
                    "{}" -> (s.isNotEmpty() && s.length < 10 && s.all(Char::isDigit)).also { if (it) args += s }
                    else -> p == s
                }
            }
            if (!ok) continue
            if (r.auth) q.me = authUser(q)
            return r.h(q, args)
        }
        throw ApiError(404, 404, "接口不存在")
    }

    private fun authUser(q: Req): JsonObject {
        val t = q.headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        val a = access[t]
        if (a == null || a.second < System.currentTimeMillis()) throw ApiError(401, 401, "登录已失效")
        q.token = t
        return userById(a.first) ?: throw ApiError(401, 401, "登录已失效")
    }

    private fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun login(u: JsonObject, withRefresh: Boolean = true): JsonObject {
        val at = newToken()
        access[at] = u.i("id") to System.currentTimeMillis() + tokenTtlSeconds * 1000
        val r = obj("accessToken" to at, "expiresIn" to tokenTtlSeconds, "userId" to u.i("id"),
            "role" to u.s("role"), "phone" to u.s("phone"), "nickname" to u.s("nickname"))
        if (withRefresh) newToken().let { rt -> refresh[rt] = u.i("id"); r.put("refreshToken", rt) }
        return r
    }

    // ---- tables ----
    private fun now() = System.currentTimeMillis() / 1000
    private fun tbl(n: String) = tables.getOrPut(n) { mutableListOf() }
    private fun insert(n: String, o: JsonObject): JsonObject {
        val id = (seqs[n] ?: 0) + 1; seqs[n] = id
        o.put("id", id); if (!o.has("createdAt")) o.put("createdAt", now())
        tbl(n).add(o); return o
    }
    private fun find(n: String, id: Int) = tbl(n).firstOrNull { it.i("id") == id }
    private fun fail(msg: String): Nothing = throw ApiError(400, 400, msg)
    private fun notFound(msg: String): Nothing = throw ApiError(404, 404, msg)
    private fun page(q: Req, list: List<JsonObject>): JsonObject {
        val no = q.int("pageNo").coerceAtLeast(1); val size = q.int("pageSize").takeIf { it > 0 }?.coerceAtMost(100) ?: 20
        return obj("list" to arr(list.drop((no - 1) * size).take(size)), "total" to list.size, "pageNo" to no, "pageSize" to size)
    }
    private fun day(ts: Long): LocalDate = Instant.ofEpochSecond(ts).atZone(zone).toLocalDate()
    private fun stamp(ts: Long, p: String) = DateTimeFormatter.ofPattern(p).format(Instant.ofEpochSecond(ts).atZone(zone))
    private fun number(prefix: String, id: Int) = prefix + stamp(now(), "yyyyMMdd") + "%06d".format(id)

    // ---- users ----
    private fun userBy(phone: String) = tbl("users").firstOrNull { it.s("phone") == phone }
    private fun userById(id: Int) = find("users", id)
    private fun nameOf(u: JsonObject?) = u?.let { it.getAsJsonObject("verify")?.getAsJsonObject("docs")?.s("realName")?.takeIf { n -> n.isNotBlank() }
        ?: it.s("nickname").ifBlank { "用户" + it.s("phone").takeLast(4) } } ?: ""
    private fun checkPhone(p: String) { if (!Regex("^1\\d{10}$").matches(p)) fail("手机号格式不正确") }
    private fun role(r: String, default: String = "DRIVER") = r.trim().uppercase().ifBlank { default }.also { if (it !in ROLES) fail("角色无效") }
    private fun createUser(phone: String, password: String?, role: String, nickname: String): JsonObject = insert("users", obj(
        "phone" to phone, "password" to (password ?: ""), "role" to role, "nickname" to nickname.ifBlank { "用户" + phone.takeLast(4) },
        "avatar" to "", "balance" to 0.0, "accepting" to true, "notificationEnabled" to true, "intermediaryId" to 0,
        "lat" to 0.0, "lng" to 0.0))
    private fun checkCode(phone: String, code: String) {
        val c = smsCodes[phone]
        if (c == null || c.first != code.trim() || c.second < System.currentTimeMillis()) fail("验证码错误")
        smsCodes.remove(phone)
    }
    private fun inviteCode(u: JsonObject) = "V" + (u.i("id").toLong() * 7919 + 104729).toString(36).uppercase()
    private fun invite(inter: JsonObject, invitee: JsonObject): JsonObject {
        if (inter.i("id") == invitee.i("id")) fail("不能邀请自己")
        tbl("invites").firstOrNull { it.i("intermediaryId") == inter.i("id") && it.i("inviteeId") == invitee.i("id") && it.s("status") != "REJECTED" }
            ?.let { return it }
        val r = insert("invites", obj("intermediaryId" to inter.i("id"), "inviteeId" to invitee.i("id"), "status" to "PENDING"))
        r.put("relationId", r.i("id"))
        notify(inter, "新的邀请申请", "${nameOf(invitee)}（${invitee.s("phone")}）通过您的邀请码注册", "invite", 0, false)
        return r
    }
    private fun applyInviteCode(u: JsonObject, code: String) {
        if (code.isBlank()) return
        val inter = tbl("users").firstOrNull { inviteCode(it) == code.trim().uppercase() } ?: fail("邀请码无效")
        invite(inter, u)
    }
    private fun rating(u: JsonObject): Pair<Double, Int> {
        val rs = tbl("reviews").filter { it.i("targetId") == u.i("id") }
        return (if (rs.isEmpty()) 0.0 else round2(rs.sumOf { it.d("rating") } / rs.size)) to rs.size
    }
    private fun verifyStatus(u: JsonObject) = u.getAsJsonObject("verify")?.s("status") ?: "UNSUBMITTED"
    private fun defaultPlate(u: JsonObject?): String = u?.let { me -> tbl("vehicles").filter { it.i("userId") == me.i("id") }
        .let { vs -> (vs.firstOrNull { it.i("isDefault") == 1 } ?: vs.firstOrNull())?.s("plateNo") } } ?: ""
    private fun driverCard(u: JsonObject?): JsonObject {
        u ?: return JsonObject()
        val (r, n) = rating(u); val plate = defaultPlate(u)
        return obj("id" to u.i("id"), "name" to nameOf(u), "phone" to u.s("phone"), "avatar" to u.s("avatar"), "plateNo" to plate,
            "vehicleNo" to plate, "certified" to (verifyStatus(u) == "APPROVED"), "rating" to r, "ratingCount" to n)
    }
    private fun profile(u: JsonObject): JsonObject {
        val (r, n) = rating(u)
        val orders = tbl("orders").filter { it.i("driverId") == u.i("id") || it.i("demanderId") == u.i("id") }
        val p = obj("id" to u.i("id"), "userId" to u.i("id"), "nickname" to u.s("nickname"), "realName" to nameOf(u), "avatar" to u.s("avatar"),
            "mobile" to u.s("phone"), "phone" to u.s("phone"), "role" to u.s("role"), "verifyStatus" to verifyStatus(u),
            "verified" to (verifyStatus(u) == "APPROVED"), "certified" to (verifyStatus(u) == "APPROVED"), "balance" to round2(u.d("balance")),
            "totalOrders" to orders.size, "completedOrders" to orders.count { it.s("status") == "COMPLETED" }, "rating" to r,
            "ratingCount" to n, "plateNo" to defaultPlate(u), "createdAt" to u.i("createdAt"))
        if (u.s("role") == "INTERMEDIARY") p.put("inviteCode", inviteCode(u)).put("driverCount", linked(u).size)
        return p.put("user", p.deepCopy())
    }
    private fun linked(inter: JsonObject) = tbl("users").filter { it.i("intermediaryId") == inter.i("id") }

    // ---- money / messages ----
    private fun credit(u: JsonObject, amount: Double, type: String, orderNo: String, remark: String) {
        u.put("balance", round2(u.d("balance") + amount))
        insert("transactions", obj("userId" to u.i("id"), "amount" to round2(amount), "type" to type, "orderNo" to orderNo,
            "remark" to remark, "balanceAfter" to u.d("balance")))
    }
    private fun msgView(m: JsonObject) = obj("id" to m.i("id"), "title" to m.s("title"), "content" to m.s("content"), "type" to m.s("type"),
        "notificationType" to m.s("type"), "orderId" to m.i("orderId"), "isRead" to m.b("isRead"), "createdAt" to m.i("createdAt"), "silent" to m.b("silent"))
    private fun notify(u: JsonObject, title: String, content: String, type: String, orderId: Int, silent: Boolean): JsonObject {
        val m = insert("messages", obj("userId" to u.i("id"), "title" to title, "content" to content, "type" to type, "orderId" to orderId,
            "isRead" to false, "silent" to (silent || !u.b("notificationEnabled"))))
        val line = gson.toJson(msgView(m))
        // While streamDown is set, the message is still stored and counts as unread, but it is
        // never pushed later. A client then sees it only through the message list, not the stream.
        if (!streamDown) subscribers[u.i("id")]?.forEach { it.offer(line) }
        return m
    }

    // ---- demands / orders ----
    private fun label(s: String) = STATUS_NAMES[s] ?: s
    private fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.toRadians(1.0)
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
    private fun roadKm(o: JsonObject): Double =
        if ((o.d("fromLat") == 0.0 && o.d("fromLng") == 0.0) || (o.d("toLat") == 0.0 && o.d("toLng") == 0.0)) 0.0
        else Math.round(haversine(o.d("fromLat"), o.d("fromLng"), o.d("toLat"), o.d("toLng")) * 1.3 * 10) / 10.0
    private fun pricing() = data.getAsJsonObject("pricing") ?: JsonObject()
    private fun factor(vehicleType: String) = pricing().getAsJsonObject("vehicleFactor")?.takeIf { it.has(vehicleType) }?.d(vehicleType) ?: 1.0
    private fun estimate(distance: Double, vehicleType: String, count: Int): JsonObject {
        val p = pricing(); val perKm = round2(p.d("perKm") * factor(vehicleType))
        val mileage = round2(distance * perKm); val head = round2(count * p.d("perHead"))
        val total = round2(maxOf(p.d("minFee"), p.d("base") + mileage + head))
        return obj("distance" to distance, "perKmRate" to perKm, "baseFee" to p.d("base"), "mileageFee" to mileage, "headFee" to head,
            "perHeadRate" to p.d("perHead"), "totalFee" to total, "price" to total, "estimatedPrice" to total)
    }
    private fun copyDemandFields(dst: JsonObject, q: Req) = DEMAND_FIELDS.filter { q.has(it) }.forEach { k ->
        when (k) {
            "isUrgent" -> dst.put(k, if (q.bool(k) || q.int(k) > 0) 1 else 0)
            "cattleCount" -> dst.put(k, q.int(k))
            in NUMERIC_FIELDS -> dst.put(k, q.num(k))
            else -> dst.put(k, q.str(k).trim())
        }
    }
    private fun demandView(d: JsonObject): JsonObject = d.deepCopy().put("statusName", label(d.s("status")))
        .put("demanderName", nameOf(userById(d.i("demanderId")))).put("demanderPhone", userById(d.i("demanderId"))?.s("phone"))
        .put("quotedPrice", d.d("estimatedPrice"))
    private fun orderView(o: JsonObject): JsonObject {
        val drv = userById(o.i("driverId")); val dem = userById(o.i("demanderId"))
        return o.deepCopy().put("statusName", label(o.s("status"))).put("totalPrice", o.d("price"))
            .put("driverName", nameOf(drv)).put("driverPhone", drv?.s("phone")).put("plateNo", defaultPlate(drv)).put("driver", driverCard(drv))
            .put("demanderName", nameOf(dem)).put("demanderPhone", dem?.s("phone"))
            .put("demander", obj("id" to o.i("demanderId"), "name" to nameOf(dem), "phone" to dem?.s("phone")))
    }
    private fun canSee(u: JsonObject, o: JsonObject) = u.i("id").let { id ->
        o.i("driverId") == id || o.i("demanderId") == id || userById(o.i("driverId"))?.i("intermediaryId") == id }
    private fun orderFor(q: Req, id: Int): JsonObject = find("orders", id)?.takeIf { canSee(q.me, it) } ?: notFound("订单不存在")
    private fun ordersOf(u: JsonObject, rolePath: String) = tbl("orders").filter {
        when (rolePath) {
            "demander" -> it.i("demanderId") == u.i("id")
            "intermediary" -> userById(it.i("driverId"))?.i("intermediaryId") == u.i("id")
            else -> it.i("driverId") == u.i("id")
        }
    }.sortedByDescending { it.i("id") }
    private fun setStatus(o: JsonObject, status: String, remark: String, by: JsonObject) {
        o.put("status", status).put("updatedAt", now())
        if (status == "UNLOADED" && o.s("deliveryTime").isBlank()) o.put("deliveryTime", stamp(now(), "yyyy-MM-dd HH:mm"))
        find("demands", o.i("demandId"))?.let { d ->
            if (status == "CANCELLED") { d.put("status", "PUBLISHED"); d.remove("orderId"); d.remove("orderNo") } else d.put("status", status) }
        insert("timeline", obj("orderId" to o.i("id"), "status" to status, "statusName" to label(status), "title" to label(status),
            "remark" to remark, "operator" to nameOf(by), "time" to now()))
    }
    private fun trackPoints(o: JsonObject) = tbl("locations").filter { it.i("orderId") == o.i("id") }
    private fun progress(o: JsonObject, lat: Double, lng: Double): Int {
        val s = o.s("status")
        if (s == "TRANSPORTING" && !(lat == 0.0 && lng == 0.0) && roadKm(o) > 0) {
            val whole = haversine(o.d("fromLat"), o.d("fromLng"), o.d("toLat"), o.d("toLng"))
            val left = haversine(lat, lng, o.d("toLat"), o.d("toLng"))
            return 20 + (70 * (1 - left / whole).coerceIn(0.0, 1.0)).toInt()
        }
        return PROGRESS[s] ?: 0
    }
    private fun fee(o: JsonObject): JsonObject {
        val p = pricing(); val distance = o.d("distance")
        val perKm = round2(p.d("perKm") * factor(o.s("vehicleType"))); val perKg = p.d("perKg")
        val mileage = round2(distance * perKm); val kg = round2(o.d("cattleWeight") * 1000); val weight = round2(kg * perKg); val toll = round2(distance * p.d("tollPerKm"))
        val total = round2(o.d("finalPrice").takeIf { it > 0 } ?: o.d("price").takeIf { it > 0 } ?: (mileage + weight + toll))
        val platform = round2(total * data.d("platformRate"))
        return obj("orderId" to o.i("id"), "orderNo" to o.s("orderNo"), "distance" to distance, "perKmRate" to perKm, "mileageFee" to mileage,
            "cattleWeight" to kg, "perKgRate" to perKg, "weightFee" to weight, "tollFee" to toll, "totalFee" to total,
            "platformRate" to data.d("platformRate"), "platformFee" to platform, "driverIncome" to round2(total - platform),
            "settled" to (o.s("status") == "COMPLETED"))
    }
    private fun commissionFor(o: JsonObject, amount: Double) {
        val drv = userById(o.i("driverId")) ?: return
        val inter = userById(drv.i("intermediaryId")) ?: return
        val rate = data.d("commissionRate"); val c = round2(amount * rate)
        val st = tbl("statements").lastOrNull { it.i("intermediaryId") == inter.i("id") && it.s("status") == "PENDING" }
            ?: insert("statements", obj("intermediaryId" to inter.i("id"), "status" to "PENDING", "totalAmount" to 0.0,
                "commissionAmount" to 0.0, "orderCount" to 0, "commissionRate" to rate)).also { it.put("statementNo", number("JS", it.i("id"))) }
        st.put("totalAmount", round2(st.d("totalAmount") + amount)).put("commissionAmount", round2(st.d("commissionAmount") + c))
            .put("orderCount", st.i("orderCount") + 1).put("updatedAt", now())
        insert("commissions", obj("intermediaryId" to inter.i("id"), "orderId" to o.i("id"), "orderNo" to o.s("orderNo"), "driverId" to drv.i("id"),
            "driverName" to nameOf(drv), "orderAmount" to amount, "price" to amount, "commissionRate" to rate, "amount" to c, "commission" to c,
            "status" to "PENDING", "statementId" to st.i("id"), "startAddress" to o.s("fromCity") + o.s("fromAddress"),
            "endAddress" to o.s("toCity") + o.s("toAddress")))
    }

    // ---- files / update / stream ----
    private fun fileIdOf(url: String) = Regex("/files/(\\d+)\\.").find(url)?.groupValues?.get(1)?.toIntOrNull()
    private fun filePart(ct: String, raw: ByteArray): Triple<String, String, ByteArray>? {
        val boundary = ct.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ').takeIf { it.isNotEmpty() } ?: return null
        // Only the part named file is taken, and the other form fields are dropped, unlike a full
        // multipart parser. Decoding as ISO-8859-1 maps each byte to one char, so the indexes
        // found in text are byte offsets into raw and copyOfRange cuts out the file exactly. A
        // part with no filename gives an empty name, and one with no content-type is treated as
        // image/jpeg.
        val text = String(raw, Charsets.ISO_8859_1); val delim = "--$boundary"
        var pos = text.indexOf(delim)
        while (pos >= 0) {
            val headEnd = text.indexOf("\r\n\r\n", pos).takeIf { it >= 0 } ?: return null
            val next = text.indexOf("\r\n$delim", headEnd + 4).takeIf { it >= 0 } ?: return null
            val head = text.substring(pos + delim.length, headEnd)
            if (head.contains("name=\"file\"")) {
                val fname = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
                val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim() ?: "image/jpeg"
                return Triple(fname, type, raw.copyOfRange(headEnd + 4, next))
            }
            pos = next + 2
        }
        return null
    }
    private fun serveFile(ex: HttpExchange, path: String) {
        val (meta, bytes) = synchronized(lock) { fileIdOf(path)?.let { id -> find("files", id)?.let { it to fileBytes[id] } } } ?: (null to null)
        if (meta == null || bytes == null) return send(ex, 404, obj("code" to 404, "msg" to "文件不存在")).let { }
        ex.responseHeaders.set("Content-Type", meta.s("contentType"))
        ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }; ex.close()
    }
    private fun manifest(ex: HttpExchange, path: String) {
        val channel = path.removePrefix("/app/version-").removeSuffix(".json")
        val m = synchronized(lock) { updates[channel]?.first?.deepCopy() }
        val bytes = gson.toJson(m ?: obj("code" to 404, "msg" to "无此渠道")).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8"); ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(if (m == null) 404 else 200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }; ex.close()
    }
    /** Waits out a delay that [delayNext] set for [path], if any. */
    private fun holdBack(path: String) =
        synchronized(lock) { delays.firstOrNull { path.endsWith(it.first) }?.also { delays.remove(it) } }?.let { Thread.sleep(it.second) }
    private fun download(ex: HttpExchange, path: String) {
        holdBack(path)
        // The package is found only by matching the request path against the end of each manifest
        // url. The download is therefore served here whatever host that url names.
        val apk = synchronized(lock) { updates.values.firstOrNull { it.first.s("url").endsWith(path) }?.second }
            ?: return send(ex, 404, obj("code" to 404, "msg" to "安装包不存在")).let { }
        // Only the first bytes=start-end or bytes=start- form is honoured. A suffix range such as
        // bytes=-500 does not match and gets the whole package with 200, where HTTP range rules
        // would send the last 500 bytes with 206. Example: bytes=100- on 65536 bytes gives 206
        // with Content-Range bytes 100-65535/65536 and 65436 bytes.
        val from = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive"); ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (from == null) { ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) }; ex.close(); return }
        val start = from.groupValues[1].toLong(); val end = from.groupValues[2].toLongOrNull()?.coerceAtMost(apk.size - 1L) ?: (apk.size - 1L)
        if (start >= apk.size || start > end) {
            ex.responseHeaders.set("Content-Range", "bytes */${apk.size}"); ex.sendResponseHeaders(416, -1); ex.close(); return
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/${apk.size}")
        ex.sendResponseHeaders(206, end - start + 1); ex.responseBody.use { it.write(apk, start.toInt(), (end - start + 1).toInt()) }; ex.close()
    }
    private fun stream(ex: HttpExchange, q: Req) {
        if (streamDown) throw ApiError(503, 503, "消息通道暂不可用")
        val uid = synchronized(lock) { dispatchFailure(q); authUser(q).i("id") }
        val queue = LinkedBlockingQueue<String>()
        subscribers.computeIfAbsent(uid) { CopyOnWriteArrayList() }.add(queue)
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8"); ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            out.write(": connected\n\n".toByteArray()); out.flush()
            while (running) {
                val m = queue.poll(pingSeconds, TimeUnit.SECONDS)
                if (m === STOP) break
                out.write((if (m == null) ": ping\n\n" else "data: $m\n\n").toByteArray(Charsets.UTF_8)); out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally { subscribers[uid]?.remove(queue); runCatching { ex.close() } }
    }
    private fun dispatchFailure(q: Req) = failures.firstOrNull { q.path.endsWith(it.first) }?.let {
        failures.remove(it); throw ApiError(if (it.second == 401) 401 else if (it.second >= 500) 500 else 400, it.second, it.third) }

    // =================================== routes ===================================
    private fun routes() {
        // ---- public: auth, market ----
        on("POST", "/public/auth/send-code") {
            val phone = str("phone").trim(); checkPhone(phone)
            // The code is kept only in smsCodes for five minutes and is read back by tests through
            // smsCode. Nothing is sent to the phone, unlike an SMS verification service. A new
            // request replaces the previous code, and checkCode removes it after one correct use.
            val code = "%06d".format(random.nextInt(1_000_000))
            smsCodes[phone] = code to System.currentTimeMillis() + 5 * 60_000
            obj("phone" to phone, "expireIn" to 300)
        }
        on("POST", "/public/auth/register") {
            val phone = str("phone").trim(); checkPhone(phone)
            if (userBy(phone) != null) fail("该手机号已注册，请直接登录")
            val pw = str("password"); if (pw.isNotEmpty() && pw.length < 6) fail("密码至少6位")
            val r = role(str("role")); checkCode(phone, str("code"))
            val u = createUser(phone, pw, r, str("nickname").trim())
            applyInviteCode(u, str("inviteCode"))
            login(u)
        }
        on("POST", "/public/auth/login") {
            val phone = str("phone").ifBlank { str("username") }.trim(); checkPhone(phone)
            val u = if (has("password") && str("password").isNotEmpty()) {
                userBy(phone)?.takeIf { it.s("password").isNotEmpty() && it.s("password") == str("password") } ?: fail("手机号或密码错误")
            } else {
                if (str("code").isBlank()) fail("请输入密码或验证码")
                checkCode(phone, str("code"))
                userBy(phone) ?: createUser(phone, null, role(str("role")), "")
            }
            if (str("role").isNotBlank()) u.put("role", role(str("role")))
            login(u)
        }
        on("POST", "/public/auth/one-click-login") {
            // No carrier is asked to resolve the token: the phone is read straight out of a token
            // of the form that StandInOneClickProvider builds. An unknown number gets an account
            // at once and may apply an invite code, and a role, if one is sent, is set on every
            // sign-in.
            val phone = str("token").takeIf { it.startsWith("sim:") }?.removePrefix("sim:")?.trim() ?: fail("一键登录凭证无效，请改用验证码登录")
            checkPhone(phone)
            val u = userBy(phone) ?: createUser(phone, null, role(str("role")), "").also { applyInviteCode(it, str("inviteCode")) }
            if (str("role").isNotBlank()) u.put("role", role(str("role")))
            login(u)
        }
        on("POST", "/public/auth/refresh") {
            val uid = refresh.remove(str("refreshToken")) ?: throw ApiError(401, 401, "登录已失效，请重新登录")
            login(userById(uid) ?: throw ApiError(401, 401, "登录已失效，请重新登录"))
        }
        on("GET", "/public/market-price") {
            val list = data.getAsJsonArray("marketPrices")?.map { e ->
                val m = e.asJsonObject.deepCopy(); val prev = m.d("prevPrice"); val change = round2(m.d("price") - prev)
                m.put("avgPrice", m.d("price")).put("change", change).put("changeRate", if (prev > 0) round2(change / prev * 100) else 0.0)
            } ?: emptyList()
            obj("list" to arr(list), "total" to list.size, "updatedAt" to now())
        }

        // ---- session ----
        on("POST", "/app/auth/logout") {
            access.remove(token); refresh.entries.removeIf { it.value == me.i("id") }; null
        }
        on("POST", "/app/auth/switch-role") {
            me.put("role", role(str("role"), ""))
            login(me, withRefresh = false)
        }
        on("GET", "/app/user/settings") { obj("notificationEnabled" to me.b("notificationEnabled")) }
        on("PUT", "/app/user/settings") {
            if (has("notificationEnabled")) me.put("notificationEnabled", bool("notificationEnabled"))
            obj("notificationEnabled" to me.b("notificationEnabled"))
        }
        on("POST", "/app/file/upload/image") {
            val (fname, type, bytes) = filePart(headers.getFirst("Content-Type") ?: "", raw) ?: fail("请选择要上传的图片")
            if (bytes.isEmpty()) fail("图片为空，请重新选择")
            if (bytes.size > 10 * 1024 * 1024) fail("图片不能超过10MB")
            val ext = fname.substringAfterLast('.', "").lowercase().takeIf { it.length in 2..4 } ?: type.substringAfter('/').take(4).ifBlank { "jpg" }
            val f = insert("files", obj("userId" to me.i("id"), "name" to fname, "contentType" to type, "size" to bytes.size))
            fileBytes[f.i("id")] = bytes
            "http://${headers.getFirst("Host") ?: "127.0.0.1"}$BASE/files/${f.i("id")}.$ext".also { f.put("url", it) }
        }

        // ---- profile, balance, addresses, feedback (any role path) ----
        on("GET", "/app/driver/driver/info") { profile(me) }
        on("GET", "/app/demander/user/info") { profile(me) }
        on("GET", "/app/intermediary/profile") { profile(me) }
        on("PUT", "/app/{r}/user/update") {
            if (has("nickname")) { val n = str("nickname").trim(); if (n.isEmpty() || n.length > 20) fail("昵称须为1到20个字"); me.put("nickname", n) }
            if (has("avatar")) me.put("avatar", str("avatar"))
            profile(me)
        }
        on("GET", "/app/{r}/account/balance") { obj("balance" to round2(me.d("balance")), "available" to round2(me.d("balance")), "frozen" to 0.0) }
        on("GET", "/app/{r}/address/list") { page(this, tbl("addresses").filter { it.i("userId") == me.i("id") }.sortedByDescending { it.i("isDefault") }) }
        fun saveAddress(q: Req, a: JsonObject): JsonObject {
            ADDRESS_FIELDS.filter { q.has(it) }.forEach { a.put(it, q.str(it).trim()) }
            if (q.has("isDefault")) a.put("isDefault", if (q.bool("isDefault") || q.int("isDefault") > 0) 1 else 0)
            if (a.s("addressType").isBlank()) a.put("addressType", "PICKUP")
            if (a.s("contactName").isBlank() || a.s("contactPhone").isBlank() || a.s("detailAddress").isBlank()) fail("请填写联系人、电话和详细地址")
            if (a.i("isDefault") == 1) tbl("addresses").filter { it !== a && it.i("userId") == a.i("userId") && it.s("addressType") == a.s("addressType") }
                .forEach { it.put("isDefault", 0) }
            return a
        }
        on("POST", "/app/{r}/address/create") {
            val a = saveAddress(this, obj("userId" to me.i("id"), "isDefault" to 0))
            insert("addresses", a)
        }
        on("PUT", "/app/{r}/address/update") {
            val a = find("addresses", int("id"))?.takeIf { it.i("userId") == me.i("id") } ?: notFound("地址不存在")
            saveAddress(this, a.deepCopy()).also { n -> n.entrySet().forEach { e -> a.add(e.key, e.value) } }
        }
        on("DELETE", "/app/{r}/address/{}") { a ->
            if (!tbl("addresses").removeIf { it.i("id") == a[1].toInt() && it.i("userId") == me.i("id") }) notFound("地址不存在"); null
        }
        on("POST", "/app/{r}/feedback/submit") {
            if (str("content").isBlank()) fail("请填写反馈内容")
            insert("feedback", obj("userId" to me.i("id"), "role" to it[0], "content" to str("content"), "contact" to str("contact"))).let { f -> obj("id" to f.i("id")) }
        }

        // ---- driver ----
        on("GET", "/app/driver/account/overview") {
            val mine = tbl("orders").filter { o -> o.i("driverId") == me.i("id") }; val today = LocalDate.now(zone)
            obj("acceptDemand" to me.b("accepting"), "accepting" to me.b("accepting"), "todayOrders" to mine.count { o -> day(o.i("createdAt").toLong()) == today },
                "totalOrders" to mine.size, "completedOrders" to mine.count { o -> o.s("status") == "COMPLETED" },
                "todayIncome" to round2(tbl("transactions").filter { t -> t.i("userId") == me.i("id") && t.s("type") == "INCOME" && day(t.i("createdAt").toLong()) == today }.sumOf { t -> t.d("amount") }),
                "balance" to round2(me.d("balance")))
        }
        on("GET", "/app/driver/accepting/status") { obj("accepting" to me.b("accepting")) }
        on("POST", "/app/driver/accepting/update") {
            if (!has("accepting")) fail("缺少参数 accepting"); me.put("accepting", bool("accepting")); obj("accepting" to me.b("accepting"))
        }
        on("GET", "/app/driver/demand/hall") {
            val kw = str("keyword").trim(); val vt = str("vehicleType").trim()
            page(this, tbl("demands").filter { d ->
                d.s("status") == "PUBLISHED" && (vt.isEmpty() || vt == "全部" || d.s("vehicleType") == vt) &&
                    (kw.isEmpty() || KEYWORD_FIELDS.any { k -> d.s(k).contains(kw, ignoreCase = true) })
            }.sortedWith(compareByDescending<JsonObject> { d -> d.i("isUrgent") }.thenByDescending { d -> d.i("id") }).map(::demandView))
        }
        on("POST", "/app/driver/order/grab") {
            val d = find("demands", int("demandId")) ?: notFound("货源不存在")
            if (d.s("status") != "PUBLISHED") fail("该货源已被抢")
            if (d.i("demanderId") == me.i("id")) fail("不能抢自己发布的货源")
            if (!me.b("accepting")) fail("您已暂停接单，请先开启接单")
            val o = insert("orders", obj("demandId" to d.i("id"), "driverId" to me.i("id"), "demanderId" to d.i("demanderId"), "status" to "GRABBED",
                "price" to (d.d("finalPrice").takeIf { p -> p > 0 } ?: d.d("estimatedPrice")), "finalPrice" to 0.0, "deliveryTime" to ""))
            ORDER_COPY.forEach { k -> d.get(k)?.let { v -> o.add(k, v.deepCopy()) } }
            o.put("orderNo", number("YD", o.i("id")))
            d.put("orderId", o.i("id")).put("orderNo", o.s("orderNo"))
            setStatus(o, "GRABBED", "司机抢单", me)
            userById(d.i("demanderId"))?.let { u -> notify(u, "货源已被接单", "司机${nameOf(me)}已接下您 ${d.s("fromCity")}→${d.s("toCity")} 的货源，订单号 ${o.s("orderNo")}", "order", o.i("id"), false) }
            obj("orderId" to o.i("id"), "orderNo" to o.s("orderNo"), "status" to "GRABBED")
        }
        on("POST", "/app/driver/order/status") {
            val o = find("orders", int("orderId"))?.takeIf { o -> o.i("driverId") == me.i("id") } ?: notFound("订单不存在")
            val to = str("status").trim().uppercase(); val cur = FLOW.indexOf(o.s("status"))
            when {
                to == "CANCELLED" -> if (o.s("status") !in setOf("GRABBED", "ARRIVED_START")) fail("已装车的订单不能取消")
                to !in FLOW || to == "GRABBED" || to == "COMPLETED" -> fail("订单状态无效")
                cur < 0 || FLOW.indexOf(to) <= cur -> fail("订单当前为${label(o.s("status"))}，不能改为${label(to)}")
            }
            setStatus(o, to, str("remark"), me)
            userById(o.i("demanderId"))?.let { u -> notify(u, "订单状态更新", "订单 ${o.s("orderNo")} ${label(to)}" + str("remark").let { r -> if (r.isBlank()) "" else "：$r" }, "order", o.i("id"), false) }
            orderView(o)
        }
        on("GET", "/app/driver/trip/records") { page(this, ordersOf(me, "driver").map(::orderView)) }
        on("POST", "/app/driver/location/report") {
            val lat = num("lat"); val lng = num("lng")
            if (lat == 0.0 && lng == 0.0) return@on obj("stored" to false, "orderId" to 0)
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) fail("坐标无效")
            val mine = ordersOf(me, "driver")
            val o = if (int("orderId") > 0) mine.firstOrNull { o -> o.i("id") == int("orderId") } ?: notFound("订单不存在")
                else mine.firstOrNull { o -> o.s("status") in setOf("TRANSPORTING", "LOADED") } ?: mine.firstOrNull { o -> o.s("status") in ACTIVE }
            me.put("lat", lat).put("lng", lng)
            insert("locations", obj("driverId" to me.i("id"), "orderId" to (o?.i("id") ?: 0), "lat" to lat, "lng" to lng,
                "speed" to num("speed"), "bearing" to num("bearing")))
            obj("stored" to true, "orderId" to (o?.i("id") ?: 0))
        }
        on("GET", "/app/driver/location/history") {
            val pts = if (int("orderId") > 0) trackPoints(orderFor(this, int("orderId"))) else tbl("locations").filter { l -> l.i("driverId") == me.i("id") }
            obj("list" to arr(pts.map { p -> obj("lat" to p.d("lat"), "lng" to p.d("lng"), "speed" to p.d("speed"), "bearing" to p.d("bearing"), "createdAt" to p.i("createdAt")) }), "total" to pts.size)
        }
        on("GET", "/app/driver/account/transactions") { page(this, tbl("transactions").filter { t -> t.i("userId") == me.i("id") }.sortedByDescending { t -> t.i("id") }) }
        on("GET", "/app/driver/verify/info") {
            val v = me.getAsJsonObject("verify") ?: obj("status" to "UNSUBMITTED", "rejectReason" to "", "docs" to JsonObject())
            v.deepCopy().put("phone", me.s("phone")).put("realName", v.getAsJsonObject("docs")?.s("realName"))
                .put("idCardNo", v.getAsJsonObject("docs")?.s("idCardNo"))
        }
        on("POST", "/app/driver/verify/submit") {
            if (verifyStatus(me) == "APPROVED") fail("您已通过实名认证，无需重复提交")
            if (str("realName").isBlank()) fail("请填写真实姓名")
            if (!Regex("^\\d{17}[\\dX]$").matches(str("idCardNo").uppercase())) fail("身份证号格式不正确")
            VERIFY_REQUIRED.firstOrNull { k -> str(k).isBlank() }?.let { fail("请上传身份证和驾驶证照片") }
            val docs = JsonObject(); body.entrySet().forEach { e -> docs.add(e.key, e.value) }
            docs.put("idCardNo", str("idCardNo").uppercase()); if (docs.s("phone").isBlank()) docs.put("phone", me.s("phone"))
            me.put("verify", obj("status" to "PENDING", "rejectReason" to "", "docs" to docs, "submittedAt" to now()))
            obj("status" to "PENDING")
        }
        on("POST", "/app/driver/verify/ocr-idcard") {
            val id = fileIdOf(str("imageUrl")) ?: fail("请先上传身份证照片")
            val f = find("files", id) ?: notFound("图片不存在，请重新上传")
            // Unlike ID-card recognition, the photo is never read. The number is built from the
            // last nine digits of the caller's phone plus the stored file size mod 7, so the same
            // user and file size always give the same result. The returned name is the caller's
            // own name from nameOf, and only the file's existence is checked.
            val digits = me.s("phone").filter(Char::isDigit).ifEmpty { "0" }.takeLast(9).toLong() + f.i("size") % 7
            val base = "110101" + (1970 + digits % 30) + "%02d".format(1 + digits / 30 % 12) + "%02d".format(1 + digits / 360 % 28) + "%03d".format(digits / 10080 % 1000)
            val check = "10X98765432"[base.mapIndexed { k, c -> (c - '0') * ID_WEIGHTS[k] }.sum() % 11]
            obj("name" to nameOf(me), "idCardNo" to base + check, "gender" to if ((digits / 10080 % 1000) % 2 == 1L) "男" else "女", "imageUrl" to str("imageUrl"))
        }
        on("GET", "/app/driver/vehicle/list") { page(this, tbl("vehicles").filter { v -> v.i("userId") == me.i("id") }) }
        fun saveVehicle(q: Req, v: JsonObject): JsonObject {
            VEHICLE_FIELDS.filter { q.has(it) }.forEach { v.put(it, q.str(it).trim()) }
            v.put("plateNo", v.s("plateNo").ifBlank { q.str("plateNumber") }.uppercase())
            if (v.s("plateNo").length !in 7..8) fail("车牌号格式不正确")
            if (tbl("vehicles").any { it.i("id") != v.i("id") && it.i("userId") == v.i("userId") && it.s("plateNo") == v.s("plateNo") }) fail("该车辆已绑定")
            return v.put("plateNumber", v.s("plateNo")).put("status", "PENDING").put("auditStatus", "PENDING").put("rejectReason", "")
        }
        on("POST", "/app/driver/vehicle/bind") {
            val first = tbl("vehicles").none { v -> v.i("userId") == me.i("id") }
            insert("vehicles", saveVehicle(this, obj("userId" to me.i("id"), "isDefault" to if (first) 1 else 0)))
        }
        on("PUT", "/app/driver/vehicle/update") {
            val v = find("vehicles", int("id"))?.takeIf { v -> v.i("userId") == me.i("id") } ?: notFound("车辆不存在")
            saveVehicle(this, v.deepCopy()).also { n -> n.entrySet().forEach { e -> v.add(e.key, e.value) } }
        }
        on("DELETE", "/app/driver/vehicle/unbind/{}") { a ->
            val v = find("vehicles", a[0].toInt())?.takeIf { v -> v.i("userId") == me.i("id") } ?: notFound("车辆不存在")
            tbl("vehicles").remove(v)
            if (v.i("isDefault") == 1) tbl("vehicles").firstOrNull { x -> x.i("userId") == me.i("id") }?.put("isDefault", 1); null
        }
        on("POST", "/app/driver/vehicle/{}/default") { a ->
            val v = find("vehicles", a[0].toInt())?.takeIf { v -> v.i("userId") == me.i("id") } ?: notFound("车辆不存在")
            tbl("vehicles").filter { x -> x.i("userId") == me.i("id") }.forEach { x -> x.put("isDefault", if (x === v) 1 else 0) }; v
        }

        // ---- orders (role path) ----
        on("GET", "/app/{r}/order/list") { a ->
            val st = str("status").trim().uppercase()
            page(this, ordersOf(me, a[0]).filter { o -> st.isEmpty() || st.split(',').contains(o.s("status")) }.map(::orderView))
        }
        on("GET", "/app/{r}/order/{}") { a -> orderView(orderFor(this, a[1].toInt())) }
        on("GET", "/app/{r}/order/{}/timeline") { a ->
            val o = orderFor(this, a[1].toInt()); tbl("timeline").filter { t -> t.i("orderId") == o.i("id") }.reversed()
        }
        on("GET", "/app/{r}/order/{}/track") { a ->
            val o = orderFor(this, a[1].toInt()); val drv = userById(o.i("driverId")); val pts = trackPoints(o)
            val active = o.s("status") in ACTIVE
            val lat = pts.lastOrNull()?.d("lat") ?: if (active) drv?.d("lat") ?: 0.0 else 0.0
            val lng = pts.lastOrNull()?.d("lng") ?: if (active) drv?.d("lng") ?: 0.0 else 0.0
            val v = orderView(o)
            obj("orderId" to o.i("id"), "orderNo" to o.s("orderNo"), "status" to o.s("status"), "statusName" to label(o.s("status")),
                "fromAddress" to listOf("fromProvince", "fromCity", "fromDistrict", "fromAddress").joinToString("") { k -> o.s(k) },
                "toAddress" to listOf("toProvince", "toCity", "toDistrict", "toAddress").joinToString("") { k -> o.s(k) },
                "fromLat" to o.d("fromLat"), "fromLng" to o.d("fromLng"), "toLat" to o.d("toLat"), "toLng" to o.d("toLng"),
                "driverLat" to lat, "driverLng" to lng, "progress" to progress(o, lat, lng), "distance" to o.d("distance"),
                "driverName" to v.s("driverName"), "driverPhone" to v.s("driverPhone"), "driver" to v.get("driver"), "toPhone" to o.s("toPhone"),
                "points" to arr(pts.map { p -> obj("lat" to p.d("lat"), "lng" to p.d("lng"), "createdAt" to p.i("createdAt")) }),
                "updatedAt" to (pts.lastOrNull()?.i("createdAt") ?: 0))
        }
        on("GET", "/app/{r}/order/{}/waybill") { a ->
            val o = orderFor(this, a[1].toInt()); val v = orderView(o)
            obj("orderId" to o.i("id"), "orderNo" to o.s("orderNo"), "waybillNo" to "WB" + o.s("orderNo").drop(2), "status" to o.s("status"),
                "statusName" to label(o.s("status")), "fromAddress" to o.s("fromProvince") + o.s("fromCity") + o.s("fromDistrict") + o.s("fromAddress"),
                "toAddress" to o.s("toProvince") + o.s("toCity") + o.s("toDistrict") + o.s("toAddress"), "driverName" to v.s("driverName"),
                "driverPhone" to v.s("driverPhone"), "plateNo" to v.s("plateNo"), "demanderName" to v.s("demanderName"), "demanderPhone" to v.s("demanderPhone"),
                "cattleCount" to o.i("cattleCount"), "cattleType" to o.s("cattleType"), "cattleWeight" to o.d("cattleWeight"),
                "price" to (o.d("finalPrice").takeIf { p -> p > 0 } ?: o.d("price")), "pickupTime" to o.s("pickupTime"), "deliveryTime" to o.s("deliveryTime"),
                "createdAt" to stamp(o.i("createdAt").toLong(), "yyyy-MM-dd HH:mm"), "weighingSlips" to arr(tbl("weighingSlips").filter { w -> w.i("orderId") == o.i("id") }))
        }
        on("GET", "/app/{r}/order/{}/fee") { a -> fee(orderFor(this, a[1].toInt())) }
        on("POST", "/app/demander/order/confirm") {
            val o = find("orders", int("orderId"))?.takeIf { o -> o.i("demanderId") == me.i("id") } ?: notFound("订单不存在")
            if (o.s("status") == "COMPLETED") fail("该订单已确认收货")
            if (FLOW.indexOf(o.s("status")) < FLOW.indexOf("ARRIVED_END")) fail("司机尚未送达，暂不能确认收货")
            val amount = round2(num("amount").takeIf { p -> p > 0 } ?: o.d("price"))
            if (amount <= 0) fail("结算金额无效")
            o.put("finalPrice", amount).put("completedAt", now())
            setStatus(o, "COMPLETED", "货主确认收货，结算 ¥%.2f".format(amount), me)
            val drv = userById(o.i("driverId"))
            if (drv != null) {
                credit(drv, amount, "INCOME", o.s("orderNo"), "订单运费")
                notify(drv, "货主已确认收货", "订单 ${o.s("orderNo")} 已完成，运费 ¥%.2f 已入账".format(amount), "income", o.i("id"), false)
            }
            commissionFor(o, amount)
            orderView(o)
        }

        // ---- demander: demands ----
        on("GET", "/app/demander/demand/home") {
            val mine = tbl("demands").filter { d -> d.i("demanderId") == me.i("id") }
            obj("pendingCount" to mine.count { d -> d.s("status") == "PUBLISHED" }, "transportingCount" to mine.count { d -> d.s("status") in ACTIVE },
                "completedCount" to mine.count { d -> d.s("status") == "COMPLETED" }, "totalDemand" to mine.size,
                "cancelledCount" to mine.count { d -> d.s("status") == "CANCELLED" })
        }
        on("GET", "/app/demander/demand/list") { demandList(this, tbl("demands").filter { d -> d.i("demanderId") == me.i("id") }) }
        on("GET", "/app/intermediary/demand/list") {
            val ids = linked(me).map { u -> u.i("id") }.toSet() + me.i("id")
            demandList(this, tbl("demands").filter { d -> d.i("demanderId") in ids })
        }
        on("GET", "/app/demander/demand/{}") { a ->
            val d = find("demands", a[0].toInt())?.takeIf { d -> d.i("demanderId") == me.i("id") || d.s("status") == "PUBLISHED" ||
                find("orders", d.i("orderId"))?.let { o -> canSee(me, o) } == true } ?: notFound("货源不存在")
            demandView(d)
        }
        on("POST", "/app/demander/demand/price") {
            val dist = num("distance"); if (dist <= 0) fail("请先确定装卸地，才能测算运价")
            estimate(dist, str("vehicleType"), int("cattleCount"))
        }
        on("POST", "/app/demander/demand/create") {
            val d = obj("demanderId" to me.i("id"), "isUrgent" to 0); copyDemandFields(d, this)
            if (d.s("fromCity").isBlank() && d.s("fromAddress").isBlank()) fail("请填写装车地")
            if (d.s("toCity").isBlank() && d.s("toAddress").isBlank()) fail("请填写卸车地")
            if (d.i("cattleCount") <= 0) fail("请填写牛只数量")
            if (d.d("distance") <= 0) d.put("distance", roadKm(d))
            if (d.d("estimatedPrice") <= 0 && d.d("distance") > 0) d.put("estimatedPrice", estimate(d.d("distance"), d.s("vehicleType"), d.i("cattleCount")).d("totalFee"))
            d.put("status", if (str("status").uppercase() == "DRAFT") "DRAFT" else "PUBLISHED")
            insert("demands", d).put("demandNo", number("XQ", d.i("id")))
            demandView(d)
        }
        on("PUT", "/app/demander/demand/update") {
            val d = find("demands", int("id"))?.takeIf { d -> d.i("demanderId") == me.i("id") } ?: notFound("货源不存在")
            if (d.s("status") !in setOf("PUBLISHED", "DRAFT")) fail("货源已被接单，不能修改")
            val n = d.deepCopy(); copyDemandFields(n, this)
            if (n.i("cattleCount") <= 0) fail("请填写牛只数量")
            if (!has("distance") && listOf("fromLat", "fromLng", "toLat", "toLng").any { k -> has(k) }) roadKm(n).takeIf { k -> k > 0 }?.let { k -> n.put("distance", k) }
            if (str("status").uppercase() == "PUBLISHED") n.put("status", "PUBLISHED")
            n.put("updatedAt", now()).entrySet().forEach { e -> d.add(e.key, e.value) }
            demandView(d)
        }
        on("POST", "/app/demander/demand/cancel/{}") { a ->
            val d = find("demands", a[0].toInt())?.takeIf { d -> d.i("demanderId") == me.i("id") } ?: notFound("货源不存在")
            if (d.s("status") == "CANCELLED") fail("货源已取消")
            if (d.s("status") !in setOf("PUBLISHED", "DRAFT")) fail("货源已被接单，不能取消")
            d.put("status", "CANCELLED").put("cancelReason", str("reason")).put("cancelledAt", now()); demandView(d)
        }

        // ---- intermediary ----
        on("GET", "/app/intermediary/statistics/home") {
            val cs = tbl("commissions").filter { c -> c.i("intermediaryId") == me.i("id") }; val month = LocalDate.now(zone).withDayOfMonth(1)
            val monthly = cs.filter { c -> !day(c.i("createdAt").toLong()).isBefore(month) }
            val ids = linked(me).map { u -> u.i("id") }.toSet() + me.i("id")
            obj("totalIncome" to round2(cs.filter { c -> c.s("status") == "SETTLED" }.sumOf { c -> c.d("amount") }),
                "monthIncome" to round2(monthly.sumOf { c -> c.d("amount") }), "monthOrderCount" to monthly.size,
                "pendingIncome" to round2(cs.filter { c -> c.s("status") == "PENDING" }.sumOf { c -> c.d("amount") }),
                "pendingCommission" to round2(cs.filter { c -> c.s("status") == "PENDING" }.sumOf { c -> c.d("amount") }),
                "commission" to round2(cs.sumOf { c -> c.d("amount") }), "commissionRate" to data.d("commissionRate"),
                "driverCount" to linked(me).size, "orderCount" to cs.size,
                "demandCount" to tbl("demands").count { d -> d.i("demanderId") in ids },
                "pendingInviteCount" to tbl("invites").count { r -> r.i("intermediaryId") == me.i("id") && r.s("status") == "PENDING" })
        }
        on("GET", "/app/intermediary/invite/code") { obj("code" to inviteCode(me), "inviteCode" to inviteCode(me)) }
        on("GET", "/app/intermediary/invite/records") {
            page(this, tbl("invites").filter { r -> r.i("intermediaryId") == me.i("id") }.sortedByDescending { r -> r.i("id") }.map { r ->
                val u = userById(r.i("inviteeId"))
                r.deepCopy().put("inviteeName", nameOf(u)).put("inviteePhone", u?.s("phone")).put("inviteeRole", u?.s("role"))
            })
        }
        for (act in listOf("confirm", "reject")) on("PUT", "/app/intermediary/invite/{}/$act") { a ->
            val r = find("invites", a[0].toInt())?.takeIf { r -> r.i("intermediaryId") == me.i("id") } ?: notFound("邀请记录不存在")
            if (r.s("status") != "PENDING") fail("该邀请已处理")
            r.put("status", if (act == "confirm") "APPROVED" else "REJECTED").put("decidedAt", now())
            userById(r.i("inviteeId"))?.let { u ->
                if (act == "confirm") u.put("intermediaryId", me.i("id"))
                notify(u, if (act == "confirm") "已加入车队" else "邀请未通过", "${nameOf(me)}${if (act == "confirm") "已确认您的加入" else "拒绝了您的加入申请"}", "invite", 0, false)
            }
            r
        }
        on("GET", "/app/intermediary/statement/list") {
            page(this, tbl("statements").filter { s -> s.i("intermediaryId") == me.i("id") }.sortedByDescending { s -> s.i("id") }.map { s -> s.deepCopy().put("statementId", s.i("id")) })
        }
        on("PUT", "/app/intermediary/statement/{}/confirm") { a ->
            val s = find("statements", a[0].toInt())?.takeIf { s -> s.i("intermediaryId") == me.i("id") } ?: notFound("账单不存在")
            if (s.s("status") != "PENDING") fail("该账单已确认")
            s.put("status", "CONFIRMED").put("settledAt", now())
            tbl("commissions").filter { c -> c.i("statementId") == s.i("id") }.forEach { c -> c.put("status", "SETTLED") }
            credit(me, s.d("commissionAmount"), "COMMISSION", s.s("statementNo"), "佣金结算"); s
        }
        fun subUser(u: JsonObject): JsonObject {
            val os = tbl("orders").filter { o -> o.i("driverId") == u.i("id") }; val (r, n) = rating(u); val plate = defaultPlate(u)
            return obj("driverId" to u.i("id"), "id" to u.i("id"), "name" to nameOf(u), "driverName" to nameOf(u), "phone" to u.s("phone"),
                "mobile" to u.s("phone"), "contactPhone" to u.s("phone"), "role" to u.s("role"), "plateNo" to plate, "plateNumber" to plate, "vehicleNo" to plate,
                "orderCount" to os.size, "totalOrders" to os.size, "rating" to r, "ratingCount" to n, "verifyStatus" to verifyStatus(u),
                "totalAmount" to round2(os.filter { o -> o.s("status") == "COMPLETED" }.sumOf { o -> o.d("finalPrice") }), "joinedAt" to u.i("createdAt"))
        }
        on("GET", "/app/intermediary/user/list") { page(this, linked(me).map(::subUser)) }
        on("GET", "/app/intermediary/user/detail") {
            val u = userById(int("driverId"))?.takeIf { u -> u.i("intermediaryId") == me.i("id") } ?: notFound("司机不存在")
            subUser(u).put("orders", arr(ordersOf(u, "driver").map { o -> obj("id" to o.i("id"), "orderNo" to o.s("orderNo"), "status" to o.s("status"),
                "price" to (o.d("finalPrice").takeIf { p -> p > 0 } ?: o.d("price")), "createdAt" to o.i("createdAt"), "fromCity" to o.s("fromCity"), "toCity" to o.s("toCity")) }))
        }
        on("GET", "/app/intermediary/commission/list") { page(this, tbl("commissions").filter { c -> c.i("intermediaryId") == me.i("id") }.sortedByDescending { c -> c.i("id") }) }

        // ---- messages ----
        fun myMessages(q: Req) = tbl("messages").filter { m -> m.i("userId") == q.me.i("id") }
        on("GET", "/app/message/list") {
            val t = str("notificationType").ifBlank { str("type") }.trim().lowercase()
            page(this, myMessages(this).filter { m -> t.isEmpty() || m.s("type") == t }.sortedByDescending { m -> m.i("id") }.map(::msgView))
        }
        on("GET", "/app/message/unread-count") { myMessages(this).count { m -> !m.b("isRead") } }
        on("GET", "/app/message/{}") { a -> msgView(myMessages(this).firstOrNull { m -> m.i("id") == a[0].toInt() } ?: notFound("消息不存在")) }
        on("PUT", "/app/message/read/{}") { a -> (myMessages(this).firstOrNull { m -> m.i("id") == a[0].toInt() } ?: notFound("消息不存在")).put("isRead", true); null }
        on("PUT", "/app/message/read-all") { val ms = myMessages(this).filter { m -> !m.b("isRead") }; ms.forEach { m -> m.put("isRead", true) }; obj("count" to ms.size) }
        on("GET", "/app/announcement/list") {
            page(this, (data.getAsJsonArray("announcements")?.mapIndexed { k, e ->
                val n = e.asJsonObject.deepCopy(); n.put("id", k + 1)
                n.put("createdAt", runCatching { LocalDate.parse(n.s("publishTime").take(10)).atStartOfDay(zone).toEpochSecond() }.getOrDefault(0L))
                n.put("summary", n.s("content").take(40))
            } ?: emptyList()).sortedByDescending { n -> n.d("createdAt") })
        }

        // ---- papers: health certs, weighing slips ----
        on("GET", "/app/health-cert/list") { page(this, tbl("healthCerts").filter { c -> c.i("userId") == me.i("id") }.sortedByDescending { c -> c.i("id") }) }
        on("POST", "/app/health-cert/submit") {
            if (str("certType").isBlank()) fail("请选择证件类型")
            if (str("certNo").isBlank()) fail("请填写证件编号")
            runCatching { LocalDate.parse(str("expireDate")) }.getOrNull()?.let { e -> if (e.isBefore(LocalDate.now(zone))) fail("证件已过期，请上传有效证件") }
            insert("healthCerts", obj("userId" to me.i("id"), "status" to 0, "rejectReason" to "").also { c ->
                CERT_FIELDS.forEach { k -> c.put(k, str(k).trim()) }; if (c.s("driverName").isBlank()) c.put("driverName", nameOf(me)) })
        }
        on("POST", "/app/weighing-slip/submit") {
            val o = orderFor(this, int("orderId")); val gross = num("grossWeight"); val tare = num("tareWeight")
            if (gross <= 0) fail("请填写毛重")
            if (tare < 0 || tare >= gross) fail("毛重须大于皮重")
            val w = insert("weighingSlips", obj("orderId" to o.i("id"), "orderNo" to o.s("orderNo"), "userId" to me.i("id"), "grossWeight" to gross,
                "tareWeight" to tare, "netWeight" to round2(gross - tare)).also { w -> SLIP_FIELDS.forEach { k -> w.put(k, str(k)) } })
            insert("timeline", obj("orderId" to o.i("id"), "status" to o.s("status"), "statusName" to "提交过磅单", "title" to "提交过磅单",
                "remark" to "净重 ${w.d("netWeight")}", "operator" to nameOf(me), "time" to now()))
            w
        }
        on("GET", "/app/weighing-slip/list") {
            val oid = if (int("orderId") > 0) orderFor(this, int("orderId")).i("id") else 0
            page(this, tbl("weighingSlips").filter { w -> if (oid > 0) w.i("orderId") == oid else w.i("userId") == me.i("id") })
        }

        // ---- coupons, invoices, reviews ----
        fun couponDefs() = data.getAsJsonArray("coupons")?.map { e -> e.asJsonObject } ?: emptyList()
        fun couponView(c: JsonObject): JsonObject {
            val claimed = tbl("coupons").count { m -> m.i("couponId") == c.i("id") }
            return c.deepCopy().put("couponId", c.i("id")).put("title", c.s("name")).put("remaining", (c.i("total") - claimed).coerceAtLeast(0))
                .put("expireAt", now() + c.i("validDays") * 86400L)
        }
        on("GET", "/app/coupon/available") {
            obj("list" to arr(couponDefs().filter { c -> tbl("coupons").none { m -> m.i("couponId") == c.i("id") && m.i("userId") == me.i("id") } }
                .map(::couponView).filter { c -> c.i("remaining") > 0 }))
        }
        on("GET", "/app/coupon/list") {
            page(this, tbl("coupons").filter { m -> m.i("userId") == me.i("id") }.sortedByDescending { m -> m.i("id") }.map { m ->
                m.deepCopy().put("status", if (m.s("status") == "UNUSED" && m.d("expireAt") < now()) "EXPIRED" else m.s("status")) })
        }
        on("POST", "/app/coupon/claim/{}") { a ->
            val c = couponDefs().firstOrNull { c -> c.i("id") == a[0].toInt() } ?: notFound("优惠券不存在")
            if (tbl("coupons").any { m -> m.i("couponId") == c.i("id") && m.i("userId") == me.i("id") }) fail("已领取过该券")
            val v = couponView(c); if (v.i("remaining") <= 0) fail("该券已领完")
            insert("coupons", obj("userId" to me.i("id"), "couponId" to c.i("id"), "name" to c.s("name"), "title" to c.s("name"), "amount" to c.d("amount"),
                "minAmount" to c.d("minAmount"), "description" to c.s("description"), "status" to "UNUSED", "claimedAt" to now(), "expireAt" to v.i("expireAt")))
        }
        on("GET", "/app/invoice/list") { page(this, tbl("invoices").filter { v -> v.i("userId") == me.i("id") }.sortedByDescending { v -> v.i("id") }) }
        on("POST", "/app/invoice/apply") {
            val amount = round2(num("amount")); if (amount <= 0) fail("开票金额须大于0")
            if (str("title").isBlank()) fail("请填写发票抬头")
            if (str("titleType").uppercase() in setOf("COMPANY", "ENTERPRISE") && str("taxNumber").isBlank()) fail("企业抬头须填写税号")
            val o = if (int("orderId") > 0) orderFor(this, int("orderId")) else null
            if (o != null && tbl("invoices").any { v -> v.i("orderId") == o.i("id") && v.s("status") != "REJECTED" }) fail("该订单已申请过发票")
            val v = insert("invoices", obj("userId" to me.i("id"), "orderId" to (o?.i("id") ?: 0), "orderNo" to (o?.s("orderNo") ?: ""), "status" to "PENDING",
                "amount" to amount).also { v -> INVOICE_FIELDS.forEach { k -> v.put(k, str(k).trim()) } })
            v.put("invoiceNo", number("FP", v.i("id"))).put("invoiceTitle", v.s("title"))
        }
        on("GET", "/app/review/{}") { a ->
            val o = orderFor(this, a[0].toInt()); val rs = tbl("reviews").filter { r -> r.i("orderId") == o.i("id") }
            obj("orderId" to o.i("id"), "mine" to (rs.firstOrNull { r -> r.i("reviewerId") == me.i("id") } ?: JsonObject()),
                "peer" to (rs.firstOrNull { r -> r.i("reviewerId") != me.i("id") } ?: JsonObject()), "list" to arr(rs))
        }
        on("POST", "/app/review/create") {
            val o = orderFor(this, int("orderId"))
            if (o.s("status") !in setOf("PENDING_SETTLEMENT", "COMPLETED")) fail("订单完成后才能评价")
            if (int("rating") !in 1..5) fail("评分须为1到5星")
            if (tbl("reviews").any { r -> r.i("orderId") == o.i("id") && r.i("reviewerId") == me.i("id") }) fail("您已评价过该订单")
            val target = if (o.i("driverId") == me.i("id")) o.i("demanderId") else o.i("driverId")
            val r = insert("reviews", obj("orderId" to o.i("id"), "reviewerId" to me.i("id"), "reviewerName" to nameOf(me), "targetId" to target,
                "rating" to int("rating"), "content" to str("content").trim()))
            userById(target)?.let { u -> notify(u, "收到新评价", "${nameOf(me)}给订单 ${o.s("orderNo")} 打了${int("rating")}星", "review", o.i("id"), true) }
            r
        }
    }

    private fun demandList(q: Req, list: List<JsonObject>): JsonObject {
        val st = q.str("status").trim().uppercase()
        return page(q, list.filter { d -> st.isEmpty() || st.split(',').contains(d.s("status")) }.sortedByDescending { d -> d.i("id") }.map(::demandView))
    }

    companion object {
        private const val BASE = "/admin-api/v1"
        private const val STOP = "\u0000stop"
        private val ROLES = setOf("DRIVER", "DEMANDER", "INTERMEDIARY")
        private val ROLE_PATHS = setOf("driver", "demander", "intermediary")
        private val FLOW = listOf("GRABBED", "ARRIVED_START", "LOADING", "LOADED", "TRANSPORTING", "ARRIVED_END", "UNLOADING", "UNLOADED",
            "PENDING_SETTLEMENT", "COMPLETED")
        private val ACTIVE = FLOW.dropLast(1).toSet()
        private val PROGRESS = mapOf("GRABBED" to 0, "ARRIVED_START" to 10, "LOADING" to 15, "LOADED" to 20, "TRANSPORTING" to 20,
            "ARRIVED_END" to 90, "UNLOADING" to 95, "UNLOADED" to 100, "PENDING_SETTLEMENT" to 100, "COMPLETED" to 100)
        private val STATUS_NAMES = mapOf("DRAFT" to "草稿", "PUBLISHED" to "待接单", "GRABBED" to "已抢单", "ARRIVED_START" to "已到装车地",
            "LOADING" to "装车中", "LOADED" to "已装车", "TRANSPORTING" to "运输中", "ARRIVED_END" to "已到卸车地", "UNLOADING" to "卸车中",
            "UNLOADED" to "已卸车", "PENDING_SETTLEMENT" to "待结算", "COMPLETED" to "已完成", "CANCELLED" to "已取消")
        private val KIND_NAMES = mapOf("verify" to "实名认证资料", "vehicle" to "车辆信息", "healthCert" to "健康证明")
        private val PLACE = listOf("Province", "City", "District", "Address", "Contact", "Phone", "Lat", "Lng")
        private val DEMAND_FIELDS = PLACE.map { "from$it" } + PLACE.map { "to$it" } + listOf("cattleType", "cattleCount", "cattleWeight", "distance",
            "estimatedPrice", "finalPrice", "vehicleType", "vehicleLength", "pickupTime", "remark", "photos", "healthRemark", "specialNeeds", "isUrgent")
        private val NUMERIC_FIELDS = setOf("fromLat", "fromLng", "toLat", "toLng", "cattleWeight", "distance", "estimatedPrice", "finalPrice")
        private val ORDER_COPY = PLACE.map { "from$it" } + PLACE.map { "to$it" } + listOf("cattleType", "cattleCount", "cattleWeight", "distance",
            "vehicleType", "vehicleLength", "pickupTime", "remark", "healthRemark", "specialNeeds")
        private val KEYWORD_FIELDS = listOf("fromProvince", "fromCity", "fromDistrict", "fromAddress", "toProvince", "toCity", "toDistrict", "toAddress", "cattleType")
        private val ADDRESS_FIELDS = listOf("addressType", "contactName", "contactPhone", "province", "city", "district", "detailAddress", "lat", "lng")
        private val VEHICLE_FIELDS = listOf("plateNo", "vehicleType", "plateColor", "vehicleLength", "loadCapacity", "vehicleLicenseFront", "vehicleLicenseBack", "photo")
        private val VERIFY_REQUIRED = listOf("idCardFront", "idCardBack", "driverLicenseFront", "driverLicenseBack")
        private val CERT_FIELDS = listOf("certType", "certNo", "issueDate", "expireDate", "imageUrl", "driverName", "remark")
        private val SLIP_FIELDS = listOf("slipType", "weighType", "imageUrl", "weighStation", "remark")
        private val INVOICE_FIELDS = listOf("invoiceType", "titleType", "title", "taxNumber", "email")
        private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

        /** Starts the stand-in: args = [port (8080)] [data file (stubs/server/data.json)]; runs until killed. */
        @JvmStatic fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
            val file = File(args.getOrNull(1) ?: "stubs/server/data.json").takeIf { it.isFile }
            val s = StandInServer(port, file).start()
            println(s.origin)
            Thread.currentThread().join()
        }
    }
}
