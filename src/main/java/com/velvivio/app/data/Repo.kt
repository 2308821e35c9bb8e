/*
 * Wraps the app's REST calls in suspend methods that share one Session. Login and registration
 * calls store the returned tokens, user id and role in that session, and later calls pass the
 * session token to Http. The init block gives Http a token provider and a refresher. Http can then
 * read the current token and renew it through refreshAccessToken, which clears the session and
 * fires onSessionExpired when renewal fails. Many paths are chosen from the stored role, so login
 * or switchRole should set it before role-dependent calls. List calls unpack either a bare array
 * or an object with a list field.
 */
package com.velvivio.app.data

import com.google.gson.JsonObject
import com.velvivio.core.auth.OneClickLogin
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.net.ApiException
import com.velvivio.core.net.Http
import com.velvivio.core.net.JsonX
import com.velvivio.core.net.Session
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Every request below is sent relative to this one base, the public auth endpoints included.
 */
private const val BASE_URL = "https://api.haulage.example/admin-api/v1"

/**
 * The init block assigns hooks on the shared Http object, so constructing another Repo points
 * those hooks at the newer instance's session.
 */
class Repo(private val session: Session) {

    /** 刷新失败（会话过期）回调 */
    var onSessionExpired: (() -> Unit)? = null

    /** 最近一次一键登录返回的手机号 */
    var lastLoginPhone = ""
        /**
         * Only loginByOneClick writes this, overwriting it with each reply's phone; the session
         * phone is updated only when that value is non-blank.
         */
        private set

    /**
     * The lambdas read session.token when called rather than capturing its value. Tokens set later
     * by login, refresh or switchRole therefore apply to the next request without reinstalling
     * anything.
     */
    init {
        // 让 HTTP 客户端带上 JWT，并可用 refreshToken 静默刷新
        Http.tokenProvider = { session.token }
        Http.tokenRefresher = { refreshAccessToken() }
    }

    /**
     * Maps the stored role to a path segment, ignoring case. Any other value, an empty role before
     * login included, falls back to driver; for example "Demander" uppercases to DEMANDER and
     * yields demander.
     */
    private fun getRolePath(): String = when (session.role.uppercase()) {
        "DEMANDER" -> "demander"; "INTERMEDIARY" -> "intermediary"; else -> "driver"
    }

    /** 当前 JWT */
    private fun token() = session.token

    // ===== 认证（公开接口）=====
    /** 本机号码一键登录；返回角色 */
    @Throws(ApiException::class)
    suspend fun loginByOneClick(operatorToken: String, role: String): String {
        // Sends the operator token, the OneClickLogin provider name and the requested role. No JWT
        // argument is passed, as with the other public auth calls.
        val data = JsonX.obj(Http.post(BASE_URL, "/public/auth/one-click-login", mapOf("provider" to OneClickLogin.providerName, "token" to operatorToken, "role" to role)))
        saveLogin(data)
        // The phone is read under phone or mobile. A blank result leaves the earlier session phone
        // in place.
        lastLoginPhone = JsonX.s(data, "phone", "mobile"); if (lastLoginPhone.isNotBlank()) session.phone = lastLoginPhone
        // Returns the server's role when present, else the role the caller asked for; saveLogin
        // has already stored a non-blank server role.
        return JsonX.s(data, "role").ifBlank { role }
    }

    /** 用 refreshToken 静默换新 accessToken；换新失败则清会话并触发过期回调 */
    private suspend fun refreshAccessToken(): Boolean {
        val rt = session.refreshToken
        // Without a refresh token the method gives up at once. On this path neither the session is
        // cleared nor onSessionExpired called, unlike a failed refresh request.
        if (rt.isNullOrBlank()) return false
        // Any exception from the refresh request counts as a failed refresh, not only a missing
        // token in the reply. A caller cancelled meanwhile (its screen closed) does not stop the
        // refresh, so its new tokens are kept for the requests that wait on it.
        val ok = withContext(NonCancellable) { runCatching {
            // Sent without a JWT argument, like the other public auth calls, carrying only the
            // refresh token read above.
            val data = JsonX.obj(Http.post(BASE_URL, "/public/auth/refresh", mapOf("refreshToken" to rt)))
            // A reply without a new access token counts as failure. A new refresh token replaces
            // the stored one, while a blank one keeps the old value.
            val t = JsonX.s(data, "accessToken", "token"); if (t.isBlank()) false
            else { session.token = t; JsonX.s(data, "refreshToken").let { if (it.isNotBlank()) session.refreshToken = it }; true }
        }.getOrDefault(false) }
        // The session is cleared before the callback runs, so the handler already sees a
        // logged-out state.
        if (!ok) { session.clear(); onSessionExpired?.invoke() }
        // The result goes back to Http through tokenRefresher; true means session.token already
        // holds the new token.
        return ok
    }

    @Throws(ApiException::class)
    suspend fun loginByPassword(phone: String, password: String): JsonObject {
        // The phone is sent both as phone and as username, so the server finds it under either
        // field name.
        val data = JsonX.obj(Http.post(BASE_URL, "/public/auth/login", mapOf("phone" to phone, "username" to phone, "password" to password)))
        saveLogin(data)
        return data
    }

    @Throws(ApiException::class)
    suspend fun loginByCode(phone: String, code: String, role: String): JsonObject {
        // Uses the same endpoint as loginByPassword, but sends a code and a role in place of a
        // password.
        val data = JsonX.obj(Http.post(BASE_URL, "/public/auth/login", mapOf("phone" to phone, "code" to code, "role" to role)))
        saveLogin(data)
        return data
    }

    @Throws(ApiException::class)
    suspend fun register(phone: String, password: String?, code: String?, role: String, nickname: String): JsonObject {
        // Password and code are both nullable, so either may be sent; the reply is stored as a
        // login at once.
        val data = JsonX.obj(Http.post(BASE_URL, "/public/auth/register", mapOf("phone" to phone, "password" to password, "code" to code, "role" to role, "nickname" to nickname)))
        saveLogin(data)
        return data
    }

    @Throws(ApiException::class)
    suspend fun sendCode(phone: String) {
        // The reply body is ignored; failure shows only as an ApiException.
        Http.post(BASE_URL, "/public/auth/send-code", mapOf("phone" to phone))
    }

    /**
     * Every login-like call ends here. Token, refresh token and user id are overwritten from the
     * reply. The role is replaced only when the reply carries one, so an earlier role survives.
     */
    private fun saveLogin(data: JsonObject) {
        session.token = JsonX.s(data, "accessToken", "token")
        session.refreshToken = JsonX.s(data, "refreshToken")
        session.userId = JsonX.l(data, "userId")
        JsonX.s(data, "role").let { if (it.isNotBlank()) session.role = it }
    }

    /**
     * The server call is best effort: runCatching swallows any exception from it, so session.clear
     * still runs.
     */
    suspend fun logout() { runCatching { Http.post(BASE_URL, "/app/auth/logout", emptyMap(), token()) } ; session.clear() }

    @Throws(ApiException::class)
    suspend fun switchRole(role: String) {
        // Sent with the current token. A non-blank token in the reply replaces the stored one;
        // otherwise the old token stays.
        val data = JsonX.obj(Http.post(BASE_URL, "/app/auth/switch-role", mapOf("role" to role), token()))
        JsonX.s(data, "accessToken", "token").let { if (it.isNotBlank()) session.token = it }
        // The role is stored even when no new token came back, so role-based paths switch at once.
        session.role = role
    }

    // ===== 司机端 =====
    @Throws(ApiException::class)
    suspend fun driverOverview(): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/driver/account/overview", emptyMap(), token()))

    // *** 接单开关：后端字段精确为 accepting，兼容 isAccepting ***
    @Throws(ApiException::class)
    suspend fun acceptingStatus(): Boolean {
        val raw = JsonX.obj(Http.get(BASE_URL, "/app/driver/accepting/status", emptyMap(), token()))
        // The flag is read under accepting or isAccepting, matching the field names in the comment
        // above.
        return JsonX.b(raw, "accepting", "isAccepting")
    }
    // *** 接单开关关键：精确路径 /app/driver/accepting/update，字段 accepting ***
    @Throws(ApiException::class)
    suspend fun setAccepting(on: Boolean) { Http.post(BASE_URL, "/app/driver/accepting/update", mapOf("accepting" to on), token()) }

    @Throws(ApiException::class)
    suspend fun demanderHome(): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/demander/demand/home", emptyMap(), token()))
    @Throws(ApiException::class)
    suspend fun intermediaryHome(): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/intermediary/statistics/home", emptyMap(), token()))

    @Throws(ApiException::class)
    suspend fun hall(pageNo: Int, keyword: String = "", vehicleType: String = ""): Pair<List<DemandItem>, Int> {
        // Page size is fixed at 20 here and in the other paged lists; callers choose only the page
        // number.
        val p = mutableMapOf<String, Any>("pageNo" to pageNo, "pageSize" to 20)
        if (keyword.isNotBlank()) p["keyword"] = keyword
        // The 全部 choice means no vehicle filter, so it is left out of the query like a blank
        // value.
        if (vehicleType.isNotBlank() && vehicleType != "全部") p["vehicleType"] = vehicleType
        val raw = Http.get(BASE_URL, "/app/driver/demand/hall", p, token())
        // Items come from the list field when the reply wraps them; otherwise the reply itself is
        // read as the array. The total is read from the same reply.
        return JsonX.list(JsonX.get(raw, "list") ?: raw).map(Maps::demand) to JsonX.total(raw)
    }

    @Throws(ApiException::class)
    suspend fun grab(demandId: Long) { Http.post(BASE_URL, "/app/driver/order/grab", mapOf("demandId" to demandId), token()) }

    @Throws(ApiException::class)
    suspend fun updateOrderStatus(orderId: Long, status: String, remark: String = "") {
        Http.post(BASE_URL, "/app/driver/order/status", mapOf("orderId" to orderId, "status" to status, "remark" to remark), token())
    }

    // ===== 订单（按角色分路径）=====
    @Throws(ApiException::class)
    suspend fun orders(pageNo: Int, status: String = ""): Pair<List<OrderItem>, Int> {
        val p = mutableMapOf<String, Any>("pageNo" to pageNo, "pageSize" to 20)
        if (status.isNotBlank()) p["status"] = status
        // The path follows the stored role, so the same call reaches the demander, intermediary or
        // driver order list.
        val raw = Http.get(BASE_URL, "/app/${getRolePath()}/order/list", p, token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw).map(Maps::order) to JsonX.total(raw)
    }

    @Throws(ApiException::class)
    suspend fun orderDetail(id: Long): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/${getRolePath()}/order/$id", emptyMap(), token()))
    @Throws(ApiException::class)
    suspend fun orderTimeline(id: Long): List<JsonObject> = JsonX.list(Http.get(BASE_URL, "/app/${getRolePath()}/order/$id/timeline", emptyMap(), token()))

    /** 订单轨迹：订单状态、起终点坐标、司机位置、进度及司机联系方式 */
    @Throws(ApiException::class)
    suspend fun orderTrack(orderId: Long): TrackInfo {
        // Track fields are read flat from the reply. The nested driver object serves only as a
        // fallback for phone and name.
        val d = JsonX.obj(Http.get(BASE_URL, "/app/${getRolePath()}/order/$orderId/track", emptyMap(), token()))
        val driver = JsonX.o(d, "driver")
        // A reply without statusName shows the raw status code in its place.
        val status = JsonX.s(d, "status"); val statusName = JsonX.s(d, "statusName").ifBlank { JsonX.s(d, "status") }
        val fromAddr = JsonX.s(d, "fromAddress"); val toAddr = JsonX.s(d, "toAddress")
        val fromPt = pt(d, "fromLat", "fromLng"); val toPt = pt(d, "toLat", "toLng")
        val driverPt = pt(d, "driverLat", "driverLng")
        val prog = JsonX.i(d, "progress")
        val driverPhone = JsonX.s(d, "driverPhone").ifBlank { JsonX.s(driver, "phone") }
        val driverName = JsonX.s(d, "driverName").ifBlank { JsonX.s(driver, "name") }
        // toPhone is read from the top level only, with no driver-object fallback.
        return TrackInfo(orderId, status, statusName, fromAddr, toAddr, fromPt, toPt, driverPt, prog, driverPhone, driverName, JsonX.s(d, "toPhone"))
    }
    /**
     * Treats exactly 0.0, 0.0 as no position. For example lat 30.5 with lng 0.0 still gives a
     * point, but both zero gives null, so a real point at that origin comes back as null.
     */
    private fun pt(d: JsonObject, latKey: String, lngKey: String): GeoPoint? {
        val lat = JsonX.d(d, latKey); val lng = JsonX.d(d, lngKey)
        return if (lat == 0.0 && lng == 0.0) null else GeoPoint(lat, lng)
    }
    /**
     * Confirming delivery always uses the demander path, whatever role is stored.
     */
    @Throws(ApiException::class)
    suspend fun confirmDelivery(orderId: Long, amount: Double) { Http.post(BASE_URL, "/app/demander/order/confirm", mapOf("orderId" to orderId, "amount" to amount), token()) }

    // ===== 货源 =====
    /** 货主端走 /app/demander/demand/list，中介走 /app/intermediary/demand/list（分页 pageNo/pageSize） */
    @Throws(ApiException::class)
    suspend fun demands(pageNo: Int, status: String = ""): Pair<List<DemandItem>, Int> {
        val p = mutableMapOf<String, Any>("pageNo" to pageNo, "pageSize" to 20)
        if (status.isNotBlank()) p["status"] = status
        // Any role other than intermediary, driver included, reads the demander list.
        val path = if (getRolePath() == "intermediary") "/app/intermediary/demand/list" else "/app/demander/demand/list"
        val raw = Http.get(BASE_URL, path, p, token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw).map(Maps::demand) to JsonX.total(raw)
    }

    /**
     * Demand detail always uses the demander path, unlike the role-based demands list above.
     */
    @Throws(ApiException::class)
    suspend fun demandDetail(id: Long): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/demander/demand/$id", emptyMap(), token()))

    /** 取消发单：POST /cancel/{id}，body {reason} */
    @Throws(ApiException::class)
    suspend fun cancelDemand(id: Long, reason: String) { Http.post(BASE_URL, "/app/demander/demand/cancel/$id", mapOf("reason" to reason), token()) }

    /**
     * The caller's body map is sent as built; no fields are added here.
     */
    @Throws(ApiException::class)
    suspend fun estimatePrice(body: Map<String, Any?>): JsonObject = JsonX.obj(Http.post(BASE_URL, "/app/demander/demand/price", body, token()))
    @Throws(ApiException::class)
    suspend fun createDemand(body: Map<String, Any?>): JsonObject = JsonX.obj(Http.post(BASE_URL, "/app/demander/demand/create", body, token()))

    // ===== 行程 / 评价 / 运单 / 轨迹 / 修改 / 流水 / 费用 =====
    @Throws(ApiException::class)
    suspend fun tripRecords(pageNo: Int): Pair<List<OrderItem>, Int> {
        // Unpacked the same way as hall, but mapped to order items.
        val raw = Http.get(BASE_URL, "/app/driver/trip/records", mapOf("pageNo" to pageNo, "pageSize" to 20), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw).map(Maps::order) to JsonX.total(raw)
    }

    @Throws(ApiException::class)
    suspend fun reviewPair(orderId: Long): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/review/$orderId", emptyMap(), token()))

    @Throws(ApiException::class)
    suspend fun waybill(orderId: Long): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/${getRolePath()}/order/$orderId/waybill", emptyMap(), token()))

    /** 司机历史轨迹（按订单）*/
    @Throws(ApiException::class)
    suspend fun locationTracks(orderId: Long): List<GeoPoint> {
        // Points come per order. Pairs of exactly zero are dropped as in pt, so the returned list
        // can be shorter than the server's.
        val raw = Http.get(BASE_URL, "/app/driver/location/history", mapOf("orderId" to orderId), token())
        val list = JsonX.list(JsonX.get(raw, "list") ?: raw)
        return list.mapNotNull { t ->
            val lat = JsonX.d(t, "lat"); val lng = JsonX.d(t, "lng")
            if (lat == 0.0 && lng == 0.0) null else GeoPoint(lat, lng)
        }
    }

    /** 修改发单（PUT /app/demander/demand/update） */
    @Throws(ApiException::class)
    suspend fun updateDemand(body: Map<String, Any?>) { Http.put(BASE_URL, "/app/demander/demand/update", body, token()) }

    @Throws(ApiException::class)
    suspend fun transactions(pageNo: Int): Pair<List<JsonObject>, Int> {
        val raw = Http.get(BASE_URL, "/app/driver/account/transactions", mapOf("pageNo" to pageNo, "pageSize" to 20), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw) to JsonX.total(raw)
    }

    @Throws(ApiException::class)
    suspend fun orderFee(orderId: Long): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/${getRolePath()}/order/$orderId/fee", emptyMap(), token()))

    // ===== 消息 =====
    @Throws(ApiException::class)
    suspend fun messages(pageNo: Int, type: String = ""): Pair<List<MsgItem>, Int> {
        val p = mutableMapOf<String, Any>("pageNo" to pageNo, "pageSize" to 20)
        if (type.isNotBlank()) p["notificationType"] = type
        val raw = Http.get(BASE_URL, "/app/message/list", p, token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw).map(Maps::message) to JsonX.total(raw)
    }
    @Throws(ApiException::class)
    suspend fun unreadCount(): Int {
        val raw = Http.get(BASE_URL, "/app/message/unread-count", emptyMap(), token())
        // The count may come as a bare number or inside an object. A primitive that is not a
        // number gives 0 instead of throwing. For an object the value is read under count,
        // unreadCount or total.
        return if (raw.isJsonPrimitive) runCatching { raw.asInt }.getOrDefault(0) else JsonX.i(JsonX.obj(raw), "count", "unreadCount", "total")
    }

    /** 用户设置（含站内消息/通知开关） */
    @Throws(ApiException::class)
    suspend fun userSettings(): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/user/settings", emptyMap(), token()))
    @Throws(ApiException::class)
    suspend fun updateNotificationEnabled(enabled: Boolean) { Http.put(BASE_URL, "/app/user/settings", mapOf("notificationEnabled" to enabled), token()) }

    @Throws(ApiException::class)
    suspend fun markAllRead() { Http.put(BASE_URL, "/app/message/read-all", emptyMap(), token()) }
    @Throws(ApiException::class)
    suspend fun messageDetail(id: Long): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/message/$id", emptyMap(), token()))
    @Throws(ApiException::class)
    suspend fun markRead(id: Long) { Http.put(BASE_URL, "/app/message/read/$id", emptyMap(), token()) }

    // ===== 个人中心 / 用户 =====
    suspend fun profile(): ProfileInfo {
        // Each role has its own profile endpoint; unknown roles use the driver one, as getRolePath
        // already mapped them there.
        val path = when (getRolePath()) { "demander" -> "/app/demander/user/info"; "intermediary" -> "/app/intermediary/profile"; else -> "/app/driver/driver/info" }
        // Unlike most calls this one does not throw on a failed request. The failure becomes null
        // before JsonX.obj, and the profile is then built mostly from session fallbacks.
        val raw = JsonX.obj(runCatching { Http.get(BASE_URL, path, emptyMap(), token()) }.getOrNull())
        // Top-level fields are copied first. Fields of a nested user object are added only where
        // the top level lacks the key, so a top-level nickname wins over user.nickname.
        val d = JsonObject()
        raw.entrySet().forEach { d.add(it.key, it.value) }
        JsonX.o(raw, "user").entrySet().forEach { if (!d.has(it.key)) d.add(it.key, it.value) }
        // 接口未返回昵称/手机号时用本地会话兜底
        if (!d.has("nickname") && session.nickname.isNotBlank()) d.addProperty("nickname", session.nickname)
        // Only the mobile key is checked, so a reply that uses phone instead still gets mobile
        // filled from the session.
        if (!d.has("mobile") && session.phone.isNotBlank()) d.addProperty("mobile", session.phone)
        return Maps.profile(d, session.role)
    }

    /** 个人信息保存（PUT /app/{角色}/user/update） */
    @Throws(ApiException::class)
    suspend fun updateProfile(body: Map<String, Any?>) {
        val path = if (getRolePath() == "driver") "/app/driver/user/update" else "/app/${getRolePath()}/user/update"
        // Both branches build the same path from the role. The nickname is synced only after the
        // PUT returns, so a failed save leaves the session unchanged, and a blank or non-string
        // nickname is skipped.
        Http.put(BASE_URL, path, body, token())
        // 保存后把昵称同步到本地 Session
        (body["nickname"] as? String)?.let { if (it.isNotBlank()) session.nickname = it }
    }

    suspend fun balance(): Double {
        // As in profile, request failures are swallowed here. A failed call yields whatever
        // JsonX.d reads from the resulting object instead of raising an error.
        val raw = runCatching { Http.get(BASE_URL, "/app/${getRolePath()}/account/balance", emptyMap(), token()) }.getOrNull()
        // The amount is read under balance, available or amount.
        return JsonX.d(JsonX.obj(raw), "balance", "available", "amount")
    }

    @Throws(ApiException::class)
    suspend fun marketPrice(): JsonObject = JsonX.obj(Http.get(BASE_URL, "/public/market-price", emptyMap(), token()))

    @Throws(ApiException::class)
    suspend fun announcements(pageNo: Int): List<JsonObject> {
        val raw = Http.get(BASE_URL, "/app/announcement/list", mapOf("pageNo" to pageNo, "pageSize" to 20), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw)
    }

    // ===== 认证（实名）=====
    /** 司机实名信息 */
    @Throws(ApiException::class)
    suspend fun verifyInfo(): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/driver/verify/info", emptyMap(), token()))
    /** 提交实名 */
    @Throws(ApiException::class)
    suspend fun submitVerify(body: Map<String, Any?>) { Http.post(BASE_URL, "/app/driver/verify/submit", body, token()) }
    /** OCR 身份证识别 */
    @Throws(ApiException::class)
    suspend fun ocrIdCard(imageUrl: String): JsonObject = JsonX.obj(Http.post(BASE_URL, "/app/driver/verify/ocr-idcard", mapOf("imageUrl" to imageUrl), token()))

    // ===== 健康证 =====
    @Throws(ApiException::class)
    suspend fun healthCerts(): List<JsonObject> {
        val raw = Http.get(BASE_URL, "/app/health-cert/list", emptyMap(), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw)
    }
    @Throws(ApiException::class)
    suspend fun submitHealthCert(body: Map<String, Any?>) { Http.post(BASE_URL, "/app/health-cert/submit", body, token()) }

    // ===== 中介端 / 邀请 =====
    @Throws(ApiException::class)
    suspend fun inviteCode(): String {
        val r = Http.get(BASE_URL, "/app/intermediary/invite/code", emptyMap(), token())
        // The code may come as a bare string or inside an object under code or inviteCode.
        return if (r.isJsonPrimitive) r.asString else JsonX.s(JsonX.obj(r), "code", "inviteCode")
    }
    @Throws(ApiException::class)
    suspend fun inviteRecords(pageNo: Int): Pair<List<JsonObject>, Int> {
        val raw = Http.get(BASE_URL, "/app/intermediary/invite/records", mapOf("pageNo" to pageNo, "pageSize" to 20), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw) to JsonX.total(raw)
    }
    /**
     * approve picks the last path segment: true sends /confirm and false sends /reject, each as a
     * PUT with an empty body.
     */
    @Throws(ApiException::class)
    suspend fun decideInvite(id: Long, approve: Boolean) { Http.put(BASE_URL, "/app/intermediary/invite/$id${if (approve) "/confirm" else "/reject"}", emptyMap(), token()) }
    /** 运费账单结算（中介端） */
    @Throws(ApiException::class)
    suspend fun statements(pageNo: Int): Pair<List<JsonObject>, Int> {
        val raw = Http.get(BASE_URL, "/app/intermediary/statement/list", mapOf("pageNo" to pageNo, "pageSize" to 20), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw) to JsonX.total(raw)
    }
    @Throws(ApiException::class)
    suspend fun confirmStatement(id: Long) { Http.put(BASE_URL, "/app/intermediary/statement/$id/confirm", emptyMap(), token()) }
    /** 中介端下属用户列表 / 详情 */
    @Throws(ApiException::class)
    suspend fun subUsers(pageNo: Int): Pair<List<JsonObject>, Int> {
        val raw = Http.get(BASE_URL, "/app/intermediary/user/list", mapOf("pageNo" to pageNo, "pageSize" to 20), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw) to JsonX.total(raw)
    }
    @Throws(ApiException::class)
    suspend fun subUserDetail(driverId: Long): JsonObject = JsonX.obj(Http.get(BASE_URL, "/app/intermediary/user/detail", mapOf("driverId" to driverId), token()))
    /** 中介端佣金收益（区别于普通交易流水）*/
    @Throws(ApiException::class)
    suspend fun commissions(pageNo: Int): Pair<List<JsonObject>, Int> {
        val raw = Http.get(BASE_URL, "/app/intermediary/commission/list", mapOf("pageNo" to pageNo, "pageSize" to 20), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw) to JsonX.total(raw)
    }

    // ===== 过磅单 =====
    @Throws(ApiException::class)
    suspend fun submitWeighingSlip(body: Map<String, Any?>) { Http.post(BASE_URL, "/app/weighing-slip/submit", body, token()) }

    // ===== 车辆 =====
    @Throws(ApiException::class)
    suspend fun bindVehicle(body: Map<String, Any?>) { Http.post(BASE_URL, "/app/driver/vehicle/bind", body, token()) }
    @Throws(ApiException::class)
    suspend fun updateVehicle(body: Map<String, Any?>) { Http.put(BASE_URL, "/app/driver/vehicle/update", body, token()) }
    /**
     * Unbinding is a DELETE with the vehicle id in the path and no body fields.
     */
    @Throws(ApiException::class)
    suspend fun unbindVehicle(id: Long) { Http.delete(BASE_URL, "/app/driver/vehicle/unbind/$id", emptyMap(), token()) }
    /** 设默认车辆 */
    @Throws(ApiException::class)
    suspend fun setDefaultVehicle(id: Long) { Http.post(BASE_URL, "/app/driver/vehicle/$id/default", emptyMap(), token()) }

    // ===== 优惠券 =====
    @Throws(ApiException::class)
    suspend fun availableCoupons(): List<JsonObject> {
        val raw = Http.get(BASE_URL, "/app/coupon/available", emptyMap(), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw)
    }
    @Throws(ApiException::class)
    suspend fun claimCoupon(id: Long) { Http.post(BASE_URL, "/app/coupon/claim/$id", emptyMap(), token()) }

    // ===== 开票 =====
    @Throws(ApiException::class)
    suspend fun applyInvoice(body: Map<String, Any?>) { Http.post(BASE_URL, "/app/invoice/apply", body, token()) }
    @Throws(ApiException::class)
    suspend fun reportLocation(lat: Double, lng: Double, orderId: Long = 0) {
        // orderId defaults to 0 and is always sent, so a report made outside an order still
        // carries the field.
        Http.post(BASE_URL, "/app/driver/location/report", mapOf("lat" to lat, "lng" to lng, "orderId" to orderId), token())
    }

    @Throws(ApiException::class)
    suspend fun coupons(): List<JsonObject> {
        // This call, and the vehicle, address and invoice lists below, ask only for page 1 with 50
        // entries. Nothing requests later pages, so entries beyond 50 are not loaded.
        val raw = Http.get(BASE_URL, "/app/coupon/list", mapOf("pageNo" to 1, "pageSize" to 50), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw)
    }

    @Throws(ApiException::class)
    suspend fun vehicles(): List<JsonObject> {
        val raw = Http.get(BASE_URL, "/app/driver/vehicle/list", mapOf("pageNo" to 1, "pageSize" to 50), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw)
    }
    /** 货主/司机地址簿列表（按角色路径分）*/
    @Throws(ApiException::class)
    suspend fun addresses(): List<JsonObject> {
        // The address book path follows the stored role, and so do the create, update and delete
        // calls after it.
        val raw = Http.get(BASE_URL, "/app/${getRolePath()}/address/list", mapOf("pageNo" to 1, "pageSize" to 50), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw)
    }
    @Throws(ApiException::class)
    suspend fun createAddress(body: Map<String, Any?>) { Http.post(BASE_URL, "/app/${getRolePath()}/address/create", body, token()) }
    @Throws(ApiException::class)
    suspend fun updateAddress(body: Map<String, Any?>) { Http.put(BASE_URL, "/app/${getRolePath()}/address/update", body, token()) }
    @Throws(ApiException::class)
    suspend fun deleteAddress(id: Long) { Http.delete(BASE_URL, "/app/${getRolePath()}/address/$id", emptyMap(), token()) }

    /** 发票列表 */
    @Throws(ApiException::class)
    suspend fun invoices(): List<JsonObject> {
        val raw = Http.get(BASE_URL, "/app/invoice/list", mapOf("pageNo" to 1, "pageSize" to 50), token())
        return JsonX.list(JsonX.get(raw, "list") ?: raw)
    }

    /** 意见反馈（按角色路径）*/
    @Throws(ApiException::class)
    suspend fun feedback(content: String, contact: String) {
        // Feedback goes to a role-based path, so each role submits to its own endpoint.
        Http.post(BASE_URL, "/app/${getRolePath()}/feedback/submit", mapOf("content" to content, "contact" to contact), token())
    }

    @Throws(ApiException::class)
    suspend fun submitReview(orderId: Long, rating: Int, content: String) {
        // The rating is sent as given, with no range check here.
        Http.post(BASE_URL, "/app/review/create", mapOf("orderId" to orderId, "rating" to rating, "content" to content), token())
    }
}
