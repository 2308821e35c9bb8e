/*
 * Delivers new messages to onMessage from two sources: a long-lived SSE stream read by listen, and
 * poll, which reads the first page of messages through repo after each stream ends. start launches
 * one loop on a private IO scope that repeats listen, poll and a delay until stop cancels it. Both
 * sources go through deliver, which drops any id not above lastId, so a message seen on both
 * reaches onMessage once. Compose-visible state is changed by posting to the main looper. repo
 * must be set before start for seeding, polling and unread counts to do anything.
 */
package com.velvivio.core.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Http
import com.velvivio.core.net.JsonX
import com.velvivio.core.net.Session
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 消息推送中心：实时通道（SSE /app/message/stream）送达新消息，断开时以约 45 秒的轮询兜底；
 * 两路都交给 onMessage。另管未读角标、通知开关与通知点击的待办跳转。
 */
object PushCenter {
    /** 一条推送。silent 为 true 时不弹系统通知。 */
    data class Message(val id: Long, val title: String, val content: String, val type: String, val orderId: Long, val silent: Boolean)

    private const val STREAM_URL = "https://api.haulage.example/admin-api/v1/app/message/stream"
    /**
     * The pause after each poll. Because listen returns at once without a token, polling then runs
     * every 45 seconds.
     */
    private const val POLL_MS = 45_000L

    /** The app's Repo (UserAppState sets it), so unread requests share its token refresh. */
    var repo: Repo? = null

    var unread by mutableIntStateOf(0)
        private set
    /**
     * Incremented once for each delivered message, so screens can observe it as a reload signal.
     */
    var revision by mutableIntStateOf(0)
        private set
    var connected by mutableStateOf(false)
        private set
    var pendingOrderId by mutableLongStateOf(0L)
    var pendingMessages by mutableStateOf(false)
    var onMessage: ((Message) -> Unit)? = null
    /**
     * Read from preferences in start; setNotificationsEnabled changes only this in-memory value.
     */
    var notificationsEnabled = true
        private set
    var appVisible = false
    var onMessagesScreen = false

    /**
     * The loop runs on IO threads, so every change to unread, revision or connected, and every
     * onMessage call, is posted here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 disables the timeout, so an idle stream is kept open instead of failing.
     */
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    /**
     * A non-null value means started. listen's read loop also checks it to stop reading after
     * stop.
     */
    private var scope: CoroutineScope? = null
    /**
     * The highest message id handed out so far. Seeding it at start keeps messages that already
     * exist from being announced again.
     */
    private var lastId = 0L

    fun updateUnread(n: Int) { unread = n }

    fun setNotificationsEnabled(b: Boolean) { notificationsEnabled = b }

    /** 登录后启动；已启动时不重复。 */
    fun start(context: Context) {
        if (scope != null) return
        val app = context.applicationContext
        notificationsEnabled = app.getSharedPreferences("velvivio_user_settings", Context.MODE_PRIVATE).getBoolean("notify", true)
        // Uses the IO dispatcher because listen blocks in execute and readUtf8Line.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
        s.launch {
            // If the seed fails, it stays 0, so every unread message on the first page is
            // delivered by the first poll.
            lastId = runCatching { repo?.messages(1)?.first?.maxOfOrNull { it.id } }.getOrNull() ?: 0L
            while (isActive) {
                // The token is read again on each pass, so a reconnect uses the current session's
                // token.
                listen(Session.user(app).token)
                poll()
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        // Cancellation does not interrupt a blocking read. Clearing scope makes listen's loop exit
        // once the next line arrives or the stream ends.
        scope?.let { (it.coroutineContext[Job])?.cancel() }
        scope = null
        connected = false
        // Clearing lastId makes the next start seed it again.
        lastId = 0L
    }

    suspend fun refreshUnread() {
        // A failure or a null repo leaves unread unchanged.
        runCatching { repo?.unreadCount() }.getOrNull()?.let { n -> main.post { unread = n } }
    }

    /** 实时通道：读 SSE 直到断开。 */
    private suspend fun listen(token: String?) {
        if (token.isNullOrBlank()) return
        val req = Request.Builder().url(Http.rebase(STREAM_URL)).header("Authorization", "Bearer $token").build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                val src = resp.body?.source()
                // connected becomes true only for a successful response with a body.
                if (resp.isSuccessful && src != null) main.post { connected = true }
                while (resp.isSuccessful && src != null && scope != null) {
                    val line = src.readUtf8Line() ?: break
                    // Only data lines are used; event, id, comment and blank lines are skipped.
                    // Each data line is parsed on its own as one message.
                    if (!line.startsWith("data:")) continue
                    // Invalid JSON throws here. runCatching catches it and ends this stream, and
                    // the loop goes on to poll.
                    val o = JsonX.obj(JsonParser.parseString(line.removePrefix("data:").trim()))
                    deliver(Message(JsonX.l(o, "id"), JsonX.s(o, "title"), JsonX.s(o, "content"), JsonX.s(o, "type"), JsonX.l(o, "orderId"), JsonX.b(o, "silent")))
                }
            }
        }
        // Runs after every exit from the stream, whether it ended, failed or was never opened.
        main.post { connected = false }
    }

    /** 轮询兜底：拉第一页，把比上次更新的消息交出去。 */
    private suspend fun poll() {
        // A failure or null repo skips the whole poll, including the unread refresh.
        val list = runCatching { repo?.messages(1)?.first }.getOrNull() ?: return
        // Sorting by ascending id is needed because deliver drops lower ids. With lastId 4 and ids
        // 7 and 5, sorted order delivers 5 then 7, while 7 first would drop 5.
        list.filter { it.id > lastId && !it.isRead }.sortedBy { it.id }.forEach {
            // The list item holds no order id or silent flag; the message's own reply carries both.
            val o = runCatching { repo?.messageDetail(it.id) }.getOrNull() ?: JsonObject()
            deliver(Message(it.id, it.title, it.content, it.type, JsonX.l(o, "orderId"), JsonX.b(o, "silent")))
        }
        refreshUnread()
    }

    private suspend fun deliver(m: Message) {
        // Duplicates, and messages older than the last delivered one, are ignored.
        if (m.id <= lastId) return
        lastId = m.id
        // revision is raised before onMessage runs, on the main thread.
        main.post { revision++; onMessage?.invoke(m) }
        refreshUnread()
    }
}
