/*
 * Tests the message list and push delivery: filtering, opening and marking read, system
 * notifications, notification taps and falling back to polling. Messages are pushed on the test
 * server. PushCenter's connected, unread and revision values show what the app has received.
 * revision is read before a push and compared afterwards, so a test can tell a message arrived
 * even when nothing else changes. Notifications are inspected through the shadow
 * NotificationManager.
 */
package com.velvivio.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasText
import com.velvivio.core.push.PushCenter
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MessagesTest : AppTestBase() {
    private val phone = "13800000001"
    /**
     * Because this is a getter, each read takes the shadow of the current service.
     */
    private val tray get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun allowNotifications() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    /**
     * This waits up to 5 seconds for nodes with exactly this text to disappear.
     */
    private fun gone(text: String) = compose.waitUntil(5000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits until the push channel reports connected, so that later pushes arrive over it.
     */
    private fun connected() { until { PushCenter.connected } }

    @Test fun listFilterOpenAndMarkAllRead() {
        server.seedUser(phone, "pass1234", "DRIVER")
        server.pushMessage(phone, "系统维护", "今晚十点维护", "system")
        server.pushMessage(phone, "订单提醒", "您有新的订单", "order", orderId = 7)
        launchAs("DRIVER"); tab("消息")
        waitText("系统维护"); waitText("订单提醒")
        // Both seeded messages start unread.
        until { PushCenter.unread == 2 }
        // The 订单 filter hides the system message.
        click("订单", exact = true); gone("系统维护")
        click("订单提醒"); waitText("查看相关订单")
        // Opening a message marks it read, so unread drops by one.
        until { PushCenter.unread == 1 }
        click("查看相关订单"); waitText("订单详情")
        compose.onNode(hasText("订单详情")).assertExists()
        activityBack(); click("全部", exact = true); click("全部已读")
        waitToast("已全部标记为已读")
        until { PushCenter.unread == 0 }
        assertTrue(server.messagesOf(phone).all { it.get("isRead").asBoolean })
    }

    @Test fun newMessageNotifiesUnlessSilentOrWatching() {
        launchAs("DRIVER"); connected()
        server.pushMessage(phone, "运单更新", "司机已到达装货地", "order", orderId = 3)
        // A normal push while the home screen is shown posts one notification and raises unread.
        until { tray.allNotifications.size == 1 }
        until { PushCenter.unread == 1 }
        server.pushMessage(phone, "静默", "不弹", "system", silent = true)
        until { PushCenter.unread == 2 }
        // The silent message counts as unread but posts no notification.
        assertEquals(1, tray.allNotifications.size)
        // Opening Messages clears the tray.
        tab("消息"); until { tray.allNotifications.isEmpty() }
        val rev = PushCenter.revision
        server.pushMessage(phone, "看着呢", "在消息页", "system")
        until { PushCenter.revision > rev }
        // A message that arrives while the Messages page is shown adds no notification.
        assertTrue(tray.allNotifications.isEmpty())
    }

    @Test fun notificationTapOpensOrderOrMessages() {
        launchAs("DRIVER"); connected()
        server.pushMessage(phone, "运单更新", "请查看", "order", orderId = 9)
        until { tray.allNotifications.size == 1 }
        // Relaunching the saved intent of the notification's PendingIntent follows the tap, and an
        // order message opens the order detail.
        val tap = shadowOf(tray.allNotifications[0].contentIntent).savedIntent
        launch(tap); waitText("订单详情")
        server.pushMessage(phone, "公告", "无订单", "system")
        until { tray.allNotifications.size == 2 }
        // Tapping a system message opens the message list, recognised by its mark-all-read button.
        launch(shadowOf(tray.allNotifications.first { it.extras.getString("android.title") == "公告" }.contentIntent).savedIntent)
        waitText("全部已读")
    }

    @Test fun pollingDeliversTheOrderAndKeepsSilence() {
        launchAs("DRIVER"); connected()
        val rev = PushCenter.revision
        // With the stream down and open streams dropped, both messages must come by polling.
        // revision rises by two, yet only the order message notifies.
        server.streamDown = true
        server.pushMessage(phone, "静默", "不弹", "system", silent = true)
        server.pushMessage(phone, "运单更新", "请查看", "order", orderId = 9)
        server.dropStreams()                                              // the app falls back to polling
        until { PushCenter.revision == rev + 2 }
        assertEquals(1, tray.allNotifications.size)
        launch(shadowOf(tray.allNotifications[0].contentIntent).savedIntent); waitText("订单详情")
    }

    @Test fun settingsShowsTheChannelState() {
        launchAs("DRIVER"); connected()
        tab("我的"); click("设置", exact = true)
        // A connected channel is reported in settings as messages arriving within seconds.
        waitText("已连接（消息秒级到达）")
    }

    /**
     * Taps the first node whose content description is 返回.
     */
    private fun activityBack() { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("返回"))[0].performClick() }
}
