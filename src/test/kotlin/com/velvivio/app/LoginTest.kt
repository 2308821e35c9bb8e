/*
 * Exercises sign-up, the three login methods, token refresh and expiry, switching roles, logout,
 * and the tabs each role gets. The login screens are reached from the guest's 我的 tab. There the
 * agreement checkbox is the only toggleable node, and agree taps it. SMS codes are read from the
 * test server, and the 消息 tab appearing serves as proof that the user is logged in. tabsForRole is
 * checked directly on UserAppState, without the UI.
 */
package com.velvivio.app

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTestBase() {
    private fun openLogin() { launch(); tab("我的"); click("手机号登录") }
    private fun agree() { compose.onNode(isToggleable()).performClick() }
    private fun loggedInTabs() = waitText("消息")

    @Test fun registerWithCodeAsDemander() {
        launch(); tab("我的"); click("注册新账号")
        // Asking for a code with no phone entered is refused with a toast.
        click("获取验证码")
        waitToast("请输入手机号")
        type("手机号", "13700000001"); click("获取验证码")
        // Once the code is sent, the button counts down from 60s.
        waitToast("验证码已发送"); waitText("60s")
        type("验证码", server.smsCode("13700000001")!!); type("昵称", "老王"); click("货主"); click("注册", exact = true)
        loggedInTabs()
        // A demander gets no hall tab, and the session stores the role. uppercase makes the role
        // comparison ignore case.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("大厅")).fetchSemanticsNodes().isEmpty())
        assertEquals("DEMANDER", com.velvivio.core.net.Session.user(app).role.uppercase())
    }

    @Test fun loginByPasswordRefusesWrongPassword() {
        server.seedUser("13700000002", "right123", "DRIVER")
        openLogin(); click("密码登录")
        type("手机号", "13700000002"); type("密码", "wrong999"); agree(); click("登录", exact = true)
        // A wrong password is toasted and the form stays, so typing the right one then logs in.
        waitToast("密码错误")
        type("密码", "right123"); click("登录", exact = true)
        loggedInTabs(); waitText("大厅")
    }

    @Test fun loginByCodeNeedsAgreement() {
        server.seedUser("13700000003", "x1234567", "DRIVER")
        openLogin(); click("验证码登录")
        type("手机号", "13700000003"); click("获取验证码"); waitToast("验证码已发送")
        type("验证码", server.smsCode("13700000003")!!); click("登录", exact = true)
        // Without the agreement, login shows a prompt dialog, and 知道了 dismisses it.
        waitText("请先阅读")
        click("知道了"); agree(); click("登录", exact = true)
        loggedInTabs()
    }

    @Test fun oneClickLoginUsesTheLineNumber() {
        // The line number is set so that one-click login can read it, and afterwards the server
        // holds a user for that number.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number("13900000009")
        openLogin(); agree(); click("本机号码一键登录")
        loggedInTabs()
        assertNotNull(server.user("13900000009"))
    }

    @Test fun refreshThenExpiryNotice() {
        launchAs("DRIVER")
        // An expired access token is renewed by refresh, so Messages still loads.
        server.expireAllAccessTokens()
        tab("消息"); waitText("暂无消息")
        // Home is left while its refresh is under way: the renewed session still serves Messages.
        server.expireAllAccessTokens(); server.delayNext("/auth/refresh", 1500)
        tab("首页"); tab("消息"); waitText("暂无消息")
        // With refresh tokens revoked as well, the next request ends the session: a toast appears,
        // the guest home returns and the session is logged out.
        server.expireAllAccessTokens(); server.revokeRefreshTokens()
        tab("订单")
        waitToast("登录状态已过期")
        waitText("立即登录")
        assertFalse(com.velvivio.core.net.Session.user(app).isLoggedIn)
    }

    @Test fun switchRoleChangesTabs() {
        launchAs("DRIVER"); waitText("大厅")
        tab("我的"); click("切换为需求方")
        waitToast("已切换身份")
        compose.waitUntil(5000) { compose.onAllNodes(androidx.compose.ui.test.hasText("大厅")).fetchSemanticsNodes().isEmpty() }
        // The server's role is changed too, and the hall tab disappears.
        assertEquals("DEMANDER", server.user("13800000001")!!.get("role").asString)
    }

    @Test fun logoutFromSettings() {
        launchAs("DRIVER")
        tab("我的"); click("设置", exact = true); click("退出登录")
        waitToast("已退出登录"); waitText("立即登录")
        assertFalse(com.velvivio.core.net.Session.user(app).isLoggedIn)
    }

    @Test fun tabsForRole() {
        val s = UserAppState(app)
        // An empty role gets only Home and Profile. A lowercase demander gets the four demander
        // tabs, and INTERMEDIARY gets every Tab entry.
        s.role = ""; assertEquals(listOf(Tab.Home, Tab.Profile), s.tabsForRole())
        s.role = "demander"; assertEquals(listOf(Tab.Home, Tab.Orders, Tab.Messages, Tab.Profile), s.tabsForRole())
        s.role = "INTERMEDIARY"; assertEquals(Tab.entries.toList(), s.tabsForRole())
    }
}
