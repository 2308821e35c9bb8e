/*
 * Drives the driver's cargo hall and the demand detail screen end to end under Robolectric.
 * publishDemand seeds each demand on the test server through the app's own Repo. Each test
 * launches the app in a role, taps and types through Compose semantics, and then checks both the
 * screen and the records the server holds. placeDevice supplies a last known GPS fix so the hall
 * can show distances. step pumps frames and the main looper by hand while Compose's clock is not
 * advancing on its own.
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
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Http
import com.velvivio.core.net.JsonX
import com.velvivio.core.net.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Publishes a demand on the stand-in as demander [phone], through the app's own Repo; returns its id. */
internal fun AppTestBase.publishDemand(phone: String, vararg fields: Pair<String, Any?>): Long {
    // The same demander is seeded again on every call before logging in, so one test can publish
    // many demands for one phone.
    server.seedUser(phone, "pass1234", "DEMANDER")
    return runBlocking {
        // A fresh Repo on the app's stored session logs in as the demander, so the demand is
        // created through the same request code the app uses.
        val r = Repo(Session.user(app)); r.loginByPassword(phone, "pass1234")
        // These defaults make a complete demand, and entries in fields override them because the
        // right side of map plus wins. For example, "fromCity" to "城3" replaces 包头 and leaves
        // every other default in place.
        val base = mapOf<String, Any?>("fromProvince" to "内蒙古", "fromCity" to "包头", "fromAddress" to "牧场路1号", "fromContact" to "王五",
            "fromPhone" to "13600009999", "toProvince" to "河北", "toCity" to "石家庄", "toAddress" to "肉联厂", "cattleType" to "西门塔尔",
            "cattleCount" to 10, "vehicleType" to "高栏车", "estimatedPrice" to 3000.0)
        // The id is read from the created demand's JSON so tests can find the demand later among
        // the server's demands records.
        JsonX.l(r.createDemand(base + fields), "id")
    }
}

/** Grants location and makes [lat], [lng] the device's fresh last known position. */
internal fun AppTestBase.placeDevice(lat: Double, lng: Double) {
    // Both fine and coarse location are granted, so whichever one the app asks for is already
    // allowed.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
        // The fix is stamped with the current time, because a new Location's time is zero.
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}

class HallTest : AppTestBase() {
    private val owner = "13600000001"
    /**
     * This always enters as a driver and waits for the hall title, so later steps act on a shown
     * hall.
     */
    private fun openHall() { launchAs("DRIVER"); click("大厅"); waitText("货源大厅") }
    /**
     * This is a one-shot check that does not wait: it is true when no node contains the text, even
     * as a substring.
     */
    private fun gone(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    /**
     * Each poll advances one frame and drains the main looper, which is needed while autoAdvance
     * is off. The wait gives up after 8 seconds.
     */
    private fun step(cond: () -> Boolean) = compose.waitUntil(8000) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * This reads the server's current copy of the demand, so assertions see what an edit or cancel
     * actually stored. first throws if the id is absent.
     */
    private fun demand(id: Long) = server.records("demands").first { it["id"].asLong == id }

    @Test fun browsesPageByPage() {
        (1..25).forEach { publishDemand(owner, "fromCity" to "城$it") }
        openHall(); waitText("共 25 条货源"); waitText("城25")
        // 25 demands are published in order 城1 to 城25. The first load shows 城25 but not 城3, which
        // proves the hall lists a page rather than everything.
        assertTrue(gone("城3"))
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(21)
        // Scrolling until the end-of-list marker is composed drives the further page loads, and
        // only then can the older 城3 be found.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("没有更多了"))
        waitText("城3")
    }

    @Test fun searchesAndFiltersByVehicleType() {
        publishDemand(owner, "fromCity" to "呼和浩特", "vehicleType" to "高栏车")
        publishDemand(owner, "fromCity" to "通辽", "vehicleType" to "栏板车")
        openHall(); waitText("共 2 条货源")
        // The keyword 呼和 matches only the 呼和浩特 demand, so the count drops from 2 to 1.
        type("关键字", "呼和"); click("搜索", exact = true); waitText("共 1 条货源")
        assertTrue(gone("通辽"))
        type("关键字", ""); waitText("共 2 条货源")            // clearing the keyword lists everything again
        // The vehicle chip filters without a search tap, leaving only 通辽's 栏板车 demand. Tapping 全部
        // removes the filter again.
        click("栏板车"); waitText("共 1 条货源"); waitText("通辽")
        click("全部"); waitText("共 2 条货源")
        // A keyword that matches nothing shows the empty-state text.
        type("关键字", "拉萨"); click("搜索", exact = true); waitText("暂无符合条件的货源")
    }

    @Test fun myPositionGivesDistances() {
        placeDevice(40.0, 110.0)
        publishDemand(owner, "fromCity" to "包头", "fromLat" to 40.1, "fromLng" to 110.0)
        publishDemand(owner, "fromCity" to "通辽")                 // no coordinates: no distance
        openHall(); waitText("通辽")
        // The device at 40.0,110.0 and the demand at 40.1,110.0 differ by 0.1 degree of latitude.
        // That is about 0.1 × 111.2 km, shown to one decimal as 11.1.
        waitText("装车地距你 11.1 公里")
        // Exactly one distance label appears, because the demand without coordinates gets none.
        assertEquals(1, compose.onAllNodes(hasText("装车地距你", substring = true)).fetchSemanticsNodes().size)
    }

    @Test fun grabMovesTheDemandToOrders() {
        val id = publishDemand(owner, "fromCity" to "锡林郭勒", "fromAddress" to "锡林浩特牧场")
        // Before the grab, the detail screen shows a placeholder in place of the address. Seeing
        // 锡林浩特牧场 after the grab shows that the grabbing driver now gets it.
        openHall(); click("锡林郭勒"); waitText("货源详情"); waitText("抢单后可查看")
        click("立即抢单"); click("确认抢单"); waitToast("抢单成功")
        waitText("锡林浩特牧场")                                   // the Orders tab lists the new order
        // The server has created an order for this demand, in the GRABBED state.
        assertEquals("GRABBED", server.records("orders").first { it["demandId"].asLong == id }["status"].asString)
        // Back in the hall, the grabbed demand is no longer listed, which leaves the empty state.
        click("大厅"); waitText("暂无符合条件的货源")
    }

    @Test fun grabbingATakenDemandShowsTheServerMessage() {
        val id = publishDemand(owner, "fromCity" to "乌兰察布")
        openHall(); click("乌兰察布"); waitText("立即抢单")
        runBlocking {                                               // another driver is faster
            server.seedUser("13800000002", "pass1234", "DRIVER")
            val base = "https://api.haulage.example/admin-api/v1"
            // The second driver logs in directly through Http. The accessToken from that response
            // authorises the grab posted next, while the first driver still has the detail open.
            val t = JsonX.s(JsonX.obj(Http.post(base, "/public/auth/login", mapOf("phone" to "13800000002", "password" to "pass1234"))), "accessToken")
            Http.post(base, "/app/driver/order/grab", mapOf("demandId" to id), t)
        }
        // The app's own grab is refused, its message is toasted, and the detail screen stays open.
        click("立即抢单"); click("确认抢单"); waitToast("该货源已被抢")
        waitText("货源详情")
    }

    @Test fun ownerEditsSharesAndCancels() {
        val id = publishDemand(owner, "fromCity" to "巴彦淖尔", "pickupTime" to "11-10 08:00")
        // The owner opens the app as the demander, and the returned scenario is used to inspect
        // the share intent.
        val scenario = launchAs("DEMANDER", phone = owner)
        // The contact phone 13600009999 is shown masked, keeping its first three and last four
        // digits.
        click("巴彦淖尔"); waitText("货源详情"); waitText("136****9999")
        click("分享", exact = true)
        scenario.onActivity { a ->
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("【牛车车货源】巴彦淖尔 → 石家庄"))
        }
        // A text field in a dialog never lets Compose idle under Robolectric (robolectric#8460): drive frames by hand.
        compose.mainClock.autoAdvance = false
        // While autoAdvance is off, every wait in this block goes through step; this one waits for
        // the edit dialog's title.
        click("修改", exact = true); step { !gone("修改货源") }
        type("期望运费", "3600"); type("装车时间", "11-12 06:00"); type("发货联系人", "赵六")
        type("联系电话", "139-0000-1111"); type("备注", "需带围栏")
        // The dialog closes only after the save; auto-advance is restored before waiting for the
        // toast.
        click("保存", exact = true); step { gone("修改货源") }
        compose.mainClock.autoAdvance = true; waitToast("已保存")
        demand(id).let { d ->
            assertEquals(3600.0, d["estimatedPrice"].asDouble, 0.001)
            // The dashed phone 139-0000-1111 is stored as 13900001111 with its separators removed,
            // while the other fields are stored as typed.
            assertEquals(listOf("11-12 06:00", "赵六", "13900001111", "需带围栏"), listOf("pickupTime", "fromContact", "fromPhone", "remark").map { d[it].asString })
        }
        waitText("需带围栏")
        // Cancelling asks for a choice. Picking 友好撤回 cancels the demand, and the server marks it
        // CANCELLED.
        click("取消货源"); click("友好撤回"); waitToast("已取消")
        assertEquals("CANCELLED", demand(id)["status"].asString)
    }
}
