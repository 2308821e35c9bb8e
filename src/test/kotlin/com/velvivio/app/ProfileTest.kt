/*
 * Exercises the 我的 tab and the pages it opens. The tests cover menu navigation per role, role
 * switching, nickname and avatar editing, the notify setting kept in step with server and prefs,
 * cache clearing, feedback validation, the about page and logout. openProfile launches as a role,
 * keeps the scenario for back presses and restarts, and waits for the 累计订单 footer as the sign that
 * the profile is showing. Assertions read the server's user and record stores, the shared
 * preferences file, PushCenter and started intents.
 */
package com.velvivio.app

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import coil.Coil
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Session
import com.velvivio.core.push.PushCenter
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTestBase() {
    /**
     * Tests wait for this footer after returning from a sub-page and wait for it to vanish after
     * opening one.
     */
    private val footer = "累计订单"
    /**
     * Set by openProfile; it must run before any use of onActivity or close.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun openProfile(role: String) {
        scenario = launchAs(role); tab("我的")
        runCatching { waitText(footer, 5000) }.onFailure { tab("我的"); waitText(footer) }   // a tap during Home's first load may be lost
    }
    private fun back() { compose.onNodeWithContentDescription("返回").performClick(); compose.waitForIdle() }
    /**
     * The preferences file whose notify key is compared with the server's value.
     */
    private fun prefs() = app.getSharedPreferences("velvivio_user_settings", Context.MODE_PRIVATE)
    /**
     * Reads the server's notificationEnabled flag for 13800000001, the account whose role and
     * profile these tests check.
     */
    private fun serverNotify() = server.user("13800000001")!!["notificationEnabled"].asBoolean

    @Test fun driverMenuOpensEachPageThenSwitchesToDemander() {
        openProfile("DRIVER")
        waitText("测试用户"); waitText("138****0001"); waitText("未完成实名认证")
        assertTrue(none("中介工作台")); assertTrue(none("发布运输需求"))
        listOf("编辑", "实名与资质", "我的车辆", "行程记录", "收货地址", "我的优惠券", "我的发票", "牛价行情", "平台公告", "帮助与反馈", "设置", "关于牛车车")
            .forEach { row ->
                click(row, exact = true)
                // Each row must leave the profile, shown by the footer going away, before back is
                // pressed, so a row that opens nothing fails here.
                compose.waitUntil(8000) { none(footer) }
                // Back goes through the activity's back dispatcher, as a system back press would.
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                waitText(footer)
            }
        click("切换为需求方")
        waitToast("已切换身份"); waitText("＋ 发布运输需求")
        // 行程记录 is in the driver menu, so its absence shows that the menu changed with the role.
        assertTrue(none("行程记录"))
        assertEquals("DEMANDER", server.user("13800000001")!!["role"].asString)
    }

    @Test fun intermediaryHasTheWorkbenchAndNoRoleSwitch() {
        openProfile("INTERMEDIARY")
        waitText("中介工作台"); waitText("名下司机")
        assertTrue(none("切换为"))
    }

    @Test fun editNicknameAndAvatar() {
        val img = png("pick.png")
        openProfile("DEMANDER")
        click("编辑", exact = true); waitText("编辑资料")
        click("选择图片")
        answerPicker(img)
        waitToast("头像已上传，记得保存")
        type("昵称", "老王"); click("保存", exact = true)
        waitToast("已保存"); waitText(footer); waitText("老王")
        val u = server.user("13800000001")!!
        assertEquals("老王", u["nickname"].asString)
        assertTrue(u["avatar"].asString.contains("/files/"))
        // The card shows the avatar image instead of the initial once the reloaded profile has one.
        compose.waitUntil(15000) { compose.onAllNodes(androidx.compose.ui.test.hasText("老")).fetchSemanticsNodes().isEmpty() }
        // Only one file record exists, so saving the profile did not upload the avatar again.
        assertEquals(1, server.records("files").size)
        // After a restart 我的 loads the image itself, from the address that the upload handed out.
        Coil.imageLoader(app).memoryCache!!.clear(); scenario.close(); openProfile("DEMANDER")
        until { imageShown(u["avatar"].asString) }
    }

    @Test fun notifySwitchIsStoredAndRolledBackOnServerError() {
        openProfile("DRIVER")
        // Sets the server value to off through the repository, while the local pref still holds
        // its default of on.
        runBlocking { Repo(Session.user(app)).updateNotificationEnabled(false) }
        click("设置", exact = true); waitText("实时提醒通道")
        // The page takes the server's value over the local default (on).
        compose.waitUntil(8000) { !prefs().getBoolean("notify", true) }
        val switch = compose.onNode(isToggleable())
        switch.assertIsOff(); switch.performClick()
        compose.waitUntil(8000) { serverNotify() }
        // After switching on, the server, the prefs and PushCenter must all agree.
        switch.assertIsOn(); assertTrue(prefs().getBoolean("notify", false)); assertTrue(PushCenter.notificationsEnabled)
        // The next settings save fails, so switching off must be rolled back in every place.
        server.failNext("/app/user/settings", msg = "服务繁忙")
        switch.performClick()
        waitToast("保存失败：服务繁忙")
        switch.assertIsOn(); assertTrue(prefs().getBoolean("notify", false)); assertTrue(PushCenter.notificationsEnabled); assertTrue(serverNotify())
        click("通知权限设置")
        // shadowOf(app) reads the intent started from the application context.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.action)
        assertEquals(app.packageName, i.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test fun clearCacheReportsWhatItFreed() {
        openProfile("DRIVER")
        click("设置", exact = true)
        // Writes 3 MB plus 1 KB into cache/apk, which the toast then reports as 3 MB.
        File(app.cacheDir, "apk").apply { mkdirs() }.resolve("old.apk").writeBytes(ByteArray(3 * 1024 * 1024 + 1024))
        click("清理缓存"); waitToast("已清理 3 MB")
        // The apk directory itself is removed, not only its files.
        assertFalse(File(app.cacheDir, "apk").exists())
        // A second clear finds nothing to free.
        click("清理缓存"); waitToast("暂无可清理的缓存")
    }

    @Test fun feedbackNeedsFiveCharacters() {
        openProfile("DEMANDER")
        click("帮助与反馈")
        // 太慢了 has three characters, below the five-character minimum, so nothing reaches the
        // server.
        type("问题描述", "太慢了"); click("提交反馈")
        waitToast("请至少输入 5 个字"); assertTrue(server.records("feedback").isEmpty())
        type("问题描述", "抢单页面加载太慢了"); type("联系方式", "13900001111"); click("提交反馈")
        waitToast("提交成功"); waitText(footer)
        val f = server.records("feedback").single()
        assertEquals("抢单页面加载太慢了", f["content"].asString); assertEquals("13900001111", f["contact"].asString)
    }

    @Test fun aboutShowsVersionAndOpensTheDemo() {
        openProfile("DRIVER")
        click("关于牛车车"); waitText("v1.0.15（16）")
        click("Demo 跟踪")
        // Waits for the demo page to replace the about page before going back.
        compose.waitUntil(8000) { none("v1.0.15（16）") }
        back(); waitText("v1.0.15（16）")
    }

    @Test fun logoutFromSettings() {
        openProfile("DRIVER")
        click("设置", exact = true); click("退出登录")
        waitToast("已退出登录"); waitText("登录")
        // Logout must also clear the stored session, not only leave the page.
        assertFalse(com.velvivio.core.net.Session.user(app).isLoggedIn)
    }
}
