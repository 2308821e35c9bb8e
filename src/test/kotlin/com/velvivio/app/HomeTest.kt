/*
 * Covers each role's home dashboard and the driver's two home switches: accepting orders and
 * reporting the transport location. The first toggleable node is taken as the accepting switch and
 * the second as the report switch, so their order on screen matters. Effects are read back from
 * the server's user record and its location reports. LocationReportService is built by hand with
 * Robolectric's service controller from the intent the app started. until drains the main looper
 * between checks so that location callbacks reach the service.
 */
package com.velvivio.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import com.velvivio.app.data.Repo
import com.velvivio.core.location.LocationReportService
import com.velvivio.core.net.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTestBase() {
    private val driver = "13800000001"
    private fun hero() = compose.onAllNodes(isToggleable())[0]
    private fun reportSwitch() = compose.onAllNodes(isToggleable())[1]
    /**
     * This reads the accepting flag from the server's copy of the driver, not from the screen. The
     * !! fails the test if the driver was never seeded.
     */
    private fun accepting() = server.user(driver)!!.get("accepting").asBoolean
    /** Scrolls the home list to [text], as a user would. */
    private fun seek(text: String) { waitText("首页"); compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)); waitText(text) }

    /** A driver whose real-name verification the stand-in has approved. */
    private fun approvedDriver() {
        // seedUser returns the user's id, which the review call below needs.
        val id = server.seedUser(driver, "pass1234", "DRIVER")
        runBlocking {
            val r = Repo(Session.user(app)); r.loginByPassword(driver, "pass1234")
            // The driver submits verification through Repo, and the server then approves it
            // directly, so the driver counts as verified.
            r.submitVerify(mapOf("realName" to "张三", "idCardNo" to "110101199001011234", "idCardFront" to "f", "idCardBack" to "b",
                "driverLicenseFront" to "f", "driverLicenseBack" to "b"))
        }
        server.review("verify", id, true)
    }

    @Test fun guestHomeLeadsToLogin() {
        // Launching without launchAs starts the app as a guest.
        launch(); waitText("活牛运输")
        click("立即登录"); waitText("本机号码一键登录")
    }

    @Test fun driverDashboard() {
        publishDemand("13600000001", "fromCity" to "包头")
        launchAs("DRIVER")
        waitText("可提现余额"); waitText("接单中"); waitText("运输位置上报")
        // The nearby section lists the published 包头 demand, and 查看全部 leads to the hall.
        seek("附近货源"); seek("包头")
        click("查看全部"); waitText("货源大厅")
    }

    @Test fun demanderDashboard() {
        publishDemand("13600000002", "fromCity" to "赤峰")
        launchAs("DEMANDER", phone = "13600000002")
        waitText("账户余额"); waitText("累计货源"); seek("我的货源"); seek("赤峰")
        click("赤峰"); waitText("货源详情")
    }

    @Test fun intermediaryDashboardKeepsShowingWhenStatisticsFail() {
        // Each home request falls back to a default, so a failed statistics call still shows the dashboard.
        server.failNext("/statistics/home")
        launchAs("INTERMEDIARY")
        waitText("可提现佣金"); waitText("名下司机"); seek("名下货源"); seek("还没有发布过货源")
        // No retry button appears, because the failure is not shown as an error.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("重试")).fetchSemanticsNodes().isEmpty())
        waitText("邀请记录"); waitText("对账单")
    }

    @Test fun acceptingSwitchNeedsApprovedVerification() {
        launchAs("DRIVER"); waitText("接单中")
        hero().performClick(); waitText("已暂停")          // pausing needs no verification
        // The server must hold the pause before resuming is tried.
        compose.waitUntil(8000) { !accepting() }
        hero().performClick()
        // Resuming is refused for an unverified driver. The app toasts, routes to verification,
        // and the server flag stays false.
        waitToast("接单前需完成实名认证"); waitText("实名认证")
        assertFalse(accepting())
    }

    @Test fun acceptingSwitchIsKeptAfterReloadAndRolledBackOnError() {
        approvedDriver()
        launchAs("DRIVER"); waitText("接单中")
        hero().performClick(); waitText("已暂停")
        compose.waitUntil(8000) { !accepting() }
        // Leaving home and coming back reloads it, so 已暂停 must come from the server's value.
        click("我的"); click("首页"); waitText("已暂停")       // Home reloads from the stand-in
        // The next update fails with this message. The switch toasts it and falls back to paused.
        server.failNext("/accepting/update", msg = "接单状态更新失败")
        hero().performClick()
        waitToast("接单状态更新失败"); waitText("已暂停")
        // The following attempt succeeds, and the server flag becomes true.
        hero().performClick(); waitText("接单中")
        compose.waitUntil(8000) { accepting() }
    }

    @Test fun locationReportingPostsQueuesAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // This last known fix at 40.65,109.84 is what the service posts first when it starts.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.65, 109.84))
        launchAs("DRIVER"); waitText("开启后货主可实时查看运输轨迹")
        // Failing the first report makes the 40.65 point go into the queue.
        server.failNext("/location/report")
        reportSwitch().performClick(); waitText("上报中")
        // Switching on only records a start intent. The service is then built and started by hand
        // from that same intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(LocationReportService.ACTION_START, start.action)
        val service = Robolectric.buildService(LocationReportService::class.java, start).create().startCommand(0, 1)
        // The last known fix fails to post and waits in the queue; the next fix sends both.
        until { LocationReportService.queuedCount(app) == 1 }
        shadowOf(lm).simulateLocation(fix(40.70, 109.90))
        until { server.locationReports().size == 2 }
        // The queued point is reported before the new fix, so 40.65 comes before 40.70.
        assertEquals(listOf(40.65, 40.70), server.locationReports().map { it["lat"].asDouble })
        assertEquals(0, LocationReportService.queuedCount(app))
        // Switching off sends ACTION_STOP. Delivering it to the same service instance makes the
        // service stop itself.
        reportSwitch().performClick(); waitText("开启后货主可实时查看运输轨迹")
        val stop = shadowOf(app).nextStartedService
        assertEquals(LocationReportService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun locationPostsAtOnceSendAQueuedPointOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.65, 109.84))
        launchAs("DRIVER")
        // Only fine location is granted here, and the service is started from a hand-made intent
        // without tapping the switch.
        server.failNext("/location/report")
        val start = Intent(app, LocationReportService::class.java).setAction(LocationReportService.ACTION_START)
        val service = Robolectric.buildService(LocationReportService::class.java, start).create().startCommand(0, 1)
        until { LocationReportService.queuedCount(app) == 1 }
        // A second start posts the last known fix again; its flush of the queued point is slow, and a fix comes meanwhile.
        server.delayNext("/location/report", 1500)
        // This sends a second start command to the already running service.
        service.startCommand(0, 2)
        shadowOf(lm).simulateLocation(fix(40.70, 109.90))
        // The list is sorted because the posts can finish in any order. With ≥, a duplicated post
        // would still show up in that comparison.
        until { server.locationReports().size >= 3 }
        // The pause lets any late duplicate post arrive before the service is destroyed and the
        // reports are checked.
        Thread.sleep(1000); service.destroy()
        // The queued point, the last known fix and the new fix, each once.
        assertEquals(listOf(40.65, 40.65, 40.70), server.locationReports().map { it["lat"].asDouble }.sorted())
    }

    /** Waits for [cond] while the main looper runs, so location callbacks are delivered. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * Builds a GPS fix stamped with the current time, because a new Location's time is zero.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    }
}
