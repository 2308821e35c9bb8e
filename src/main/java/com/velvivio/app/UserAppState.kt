package com.velvivio.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Session
import com.velvivio.core.push.PushCenter

class UserAppState(private val context: Context) {
    val session = Session.user(context)
    val repo = Repo(session)

    var loggedIn by mutableStateOf(session.isLoggedIn)
    var expiredNotice by mutableStateOf("")

    /**
     * Role, stack and tab are declared below this block, so the callback may touch them only when
     * it runs later, not during construction.
     */
    init {
        PushCenter.repo = repo
        // 会话过期时回到主线程重置状态并提示重新登录
        repo.onSessionExpired = {
            Handler(Looper.getMainLooper()).post {
                PushCenter.stop()
                session.clear()
                loggedIn = false
                role = ""
                stack.clear()
                stack.add(Screen.Main)
                tab = Tab.Home
                expiredNotice = "登录状态已过期，请重新登录"
            }
        }
    }

    var role by mutableStateOf(session.role)

    var stack: SnapshotStateList<Screen> = mutableStateListOf(Screen.Main)

    var tab by mutableStateOf(Tab.Home)

    /**
     * Not Compose state; every read goes to PushCenter.
     */
    var unread: Int
        get() = PushCenter.unread
        set(value) { PushCenter.updateUnread(value) }

    /**
     * Never empty: pop keeps the root and every clear is followed by an add.
     */
    val current: Screen get() = stack.last()
    fun push(screen: Screen) { stack.add(screen) }
    fun replaceRoot(screen: Screen) { stack.clear(); stack.add(screen) }
    fun pop(): Boolean {
        // The root screen stays; false tells the caller nothing was popped.
        if (stack.size > 1) { stack.removeAt(stack.lastIndex); return true }
        return false
    }

    fun onLoggedIn(newRole: String) {
        role = newRole; loggedIn = true
        stack.clear(); stack.add(Screen.Main); tab = Tab.Home
        PushCenter.start(context)
    }

    fun logout() {
        // 退出时停止推送并将 unread 清零
        PushCenter.stop()
        session.clear()
        loggedIn = false; role = ""
        stack.clear(); stack.add(Screen.Main); tab = Tab.Home
        unread = 0
    }

    fun toast(msg: String) = com.velvivio.core.ui.toast(context, msg)

    suspend fun refreshUnread() = PushCenter.refreshUnread()

    /**
     * 按角色返回可见 Tab：
     * - 未登录：首页 / 资料
     * - 需求方（DEMANDER）：首页 / 订单 / 消息 / 资料
     * - 其他角色：首页 / 大厅 / 订单 / 消息 / 资料
     */
    fun tabsForRole(): List<Tab> = when {
        // Whitespace-only roles count as logged out here.
        role.isBlank() -> listOf(Tab.Home, Tab.Profile)
        role.equals("DEMANDER", ignoreCase = true) ->
            listOf(Tab.Home, Tab.Orders, Tab.Messages, Tab.Profile)
        else -> listOf(Tab.Home, Tab.Hall, Tab.Orders, Tab.Messages, Tab.Profile)
    }
}
