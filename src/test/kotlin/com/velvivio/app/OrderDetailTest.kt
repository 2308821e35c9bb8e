/*
 * Drives the order detail screen end to end under Robolectric. Each test seeds an order with
 * makeOrder and the shared coords fields, logs in as driver or demander, and opens that order from
 * the Orders tab through openDetail. It then checks what the screen shows and what the screen
 * writes to the test server. Assertions read the Compose semantics tree, the server's stored
 * records (orders, reviews, files, weighingSlips) and the intents the Activity starts, which are
 * read through Robolectric shadows. Dialog steps go through clickInDialog and focusInDialog.
 */
package com.velvivio.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Session
import com.velvivio.core.push.PushCenter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// A text field in a dialog never lets Compose idle under Robolectric at some screen sizes (robolectric#8460).
@Config(qualifiers = "h900dp")
class OrderDetailTest : AppTestBase() {
    /**
     * The demander account used for every order in this class; openDetail logs in with it for any
     * role other than DRIVER.
     */
    private val demander = "13600000006"
    private val driver = "13800000001"
    /**
     * Demand fields passed to every order: loading point (40.0, 110.0), unloading point (38.0,
     * 114.5), distance, weight and the receiver's phone. cattleWeight 6.5 is shown as 6500 公斤 in
     * the first test, and the track test dials toPhone.
     */
    private val coords = listOf("fromLat" to 40.0, "fromLng" to 110.0, "toLat" to 38.0, "toLng" to 114.5, "distance" to 520.0, "cattleWeight" to 6.5, "toPhone" to "13700008888")

    /**
     * Walks the grabbed order through [statuses] in the order given and returns its id.
     */
    private fun order(vararg statuses: String) = makeOrder(demander, driver, *statuses, fields = coords)
    /**
     * Looks up the server's stored row for order [id]. first throws if no row has that id.
     */
    private fun stored(id: Long) = server.records("orders").first { it["id"].asLong == id }

    /** Logs in as [role] and opens the only order from the Orders tab. */
    private fun openDetail(role: String) = launchAs(role, phone = if (role == "DRIVER") driver else demander).also {
        // Both the tab and the order row are found by their text, so this relies on the single
        // seeded order listing 牧场路1号. waitText then confirms that the detail page opened.
        click("订单", exact = true); click("牧场路1号"); waitText("订单详情")
    }

    /** Moves focus off a text field before its dialog closes: one left focused keeps Compose busy in later tests. */
    private fun focusInDialog(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))[0].performSemanticsAction(SemanticsActions.RequestFocus)

    /**
     * Waits for [text], then clicks the one clickable node with that text inside a dialog. The
     * dialog filter keeps the click off a same-named button on the page behind it, such as 确认收货 or
     * 提交. onNode fails if more than one node matches.
     */
    private fun clickInDialog(text: String) {
        waitText(text)
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    @Test fun detailShowsContactsFeesTimelineAndOpensDialerAndMaps() {
        order("ARRIVED_START")
        val scenario = openDetail("DRIVER")
        waitText("发货方信息"); waitText("13600009999"); waitText("西门塔尔")
        waitText("费用明细"); waitText("我的收入"); waitText("6500 公斤")
        waitText("已抢单"); waitText("已到装车地")                       // the timeline, the latest step first
        // Takes the largest y of all nodes that carry the text, so a text shown twice is judged by
        // its lowest occurrence. A smaller y is higher on screen.
        val top = { t: String -> compose.onAllNodes(hasText(t)).fetchSemanticsNodes().maxOf { it.positionInRoot.y } }
        assertTrue(top("已到装车地") < top("已抢单"))
        click("拨打发货方")
        // nextStartedActivity takes the queued intent, so each click is checked against the intent
        // that click started.
        scenario.onActivity { a -> shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:13600009999", it.dataString) } }
        click("导航到卸车地")
        // The geo URI carries the unloading point from coords, (38.0, 114.5), as both position and
        // query. Only this prefix is checked.
        scenario.onActivity { a -> assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("geo:38.0,114.5?q=38.0,114.5")) }
        // Tapping the loading address opens a page that prints the loading coordinates (40.0,
        // 110.0) to five decimals.
        click("牧场路1号"); waitText("坐标 40.00000, 110.00000")          // the loading point on its own map page
    }

    @Test fun failedTimelineLeavesTheDetailAndAMissingOrderShowsTheError() {
        val id = order("ARRIVED_START")
        // Only the next timeline request for this order fails; the detail request itself still
        // succeeds.
        server.failNext("/$id/timeline")
        openDetail("DRIVER")
        waitText("订单进度"); waitText("已到装车地")                      // the detail shows without its timeline
        // 已抢单 is not on the page even though the order was grabbed, so the timeline entries were
        // not shown.
        assertTrue(none("已抢单"))
        PushCenter.pendingOrderId = 999L                                  // e.g. a notification of an order not there
        // The id set on PushCenter makes the app open that order. Retrying keeps failing and shows
        // the same error again.
        waitText("订单不存在"); click("重试"); waitText("订单不存在")
    }

    @Test fun demanderConfirmsReceiptThenRates() {
        val id = order("ARRIVED_END")
        openDetail("DEMANDER")
        waitText("承运司机"); waitText("司机实收")
        click("确认收货"); waitText("确认已收到牛只")
        clickInDialog("确认收货"); waitToast("已确认收货")
        assertEquals("COMPLETED", stored(id)["status"].asString)
        waitText("已完成")
        click("评价", exact = true); waitText("评价本次运输")
        // Index 3 picks the fourth clickable star, which the server then stores as rating 4.
        compose.onAllNodes(hasText("★") and hasClickAction())[3].performClick()
        // Focus moves onto a star before submitting so that the comment field is not left focused
        // when the dialog closes.
        type("评价", "司机很准时"); focusInDialog("★"); clickInDialog("提交"); waitToast("评价已提交")
        waitText("我的评价"); waitText("司机很准时")
        assertEquals(4, server.records("reviews").single()["rating"].asInt)
    }

    @Test fun driverRatesAnOrderAwaitingSettlement() {
        order("PENDING_SETTLEMENT")
        // No star is clicked here, so the stored rating of 5 is the dialog's default.
        openDetail("DRIVER"); click("评价", exact = true); clickInDialog("提交"); waitToast("评价已提交")
        assertEquals(5, server.records("reviews").single()["rating"].asInt)
    }

    @Test fun trackShowsProgressReportsAndDriverPosition() {
        val id = order("TRANSPORTING")
        // Posts two location reports through the repository before the screen opens, using the
        // session that is current at that point.
        runBlocking { Repo(Session.user(app)).run { reportLocation(39.5, 111.0, id); reportLocation(39.0, 112.5, id) } }
        val scenario = openDetail("DRIVER"); click("位置上报"); waitText("运输位置")
        waitText("运输中"); waitText("行程进度"); waitText("已绘制本单 2 个上报点")
        waitText("司机距卸车地"); waitText("206.5 公里")                  // from the last report (39.0, 112.5)
        waitText("未授权定位或暂时取不到")                                 // no location permission: my position is not shown
        click("拨打收货人")
        // The number dialed is toPhone from coords, not the demander's phone.
        scenario.onActivity { a -> assertEquals("tel:13700008888", shadowOf(a).nextStartedActivity.dataString) }
    }

    @Test fun waybillIsShownAndCopied() {
        val id = order("LOADED")
        val no = stored(id)["orderNo"].asString
        openDetail("DEMANDER"); click("电子运单"); waitText("承运信息"); waitText(no)
        // createdAt is stored in epoch seconds and rendered in Asia/Shanghai as yyyy-MM-dd HH:mm.
        // Fixing the zone keeps the expectation independent of the test machine's zone.
        waitText(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Asia/Shanghai")).format(Instant.ofEpochSecond(stored(id)["createdAt"].asLong)))
        click("复制运单信息"); waitToast("已复制")
        // Reads the first item of the system clipboard. The !! fails the test if nothing was
        // copied.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("【电子运单】\n单号：$no"))
    }

    @Test fun driverSubmitsAWeighingSlipWithPhoto() {
        val id = order("LOADING")
        openDetail("DRIVER")
        click("录入磅单"); waitText("过磅方式")
        // The form is empty, so the first check to fire is the one that wants gross or tare
        // weight.
        clickInDialog("提交"); waitToast("请至少填写毛重或皮重")
        // A gross of 10 below a tare of 12 trips the second check.
        type("毛重", "10"); type("皮重", "12"); clickInDialog("提交"); waitToast("毛重须大于皮重")
        // The picker is answered with this 1 KB file written to cacheDir.
        val img = File(app.cacheDir, "slip.jpg").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        click("＋磅单")
        answerPicker(img)
        // until waits for the upload to reach the server. The next wait lets the 上传中 label go away
        // before the weight is typed.
        until { server.records("files").size == 1 }
        compose.waitUntil(15000) { compose.onAllNodes(androidx.compose.ui.test.hasText("上传中")).fetchSemanticsNodes().isEmpty() }
        // Gross 32.5 replaces 10 while tare stays 12, so the net weight is 32.5 − 12 = 20.5, as
        // asserted below.
        type("毛重", "32.5"); focusInDialog("装车单")
        // Holds the submit response for 1.5 s so that the button can be seen in its disabled 提交中…
        // state.
        server.delayNext("/weighing-slip/submit", 1500)
        clickInDialog("提交"); compose.onNodeWithText("提交中…").assertIsNotEnabled()   // no second slip while it is sent
        waitToast("称重单已提交")
        val slip = server.records("weighingSlips").single()
        assertEquals(id, slip["orderId"].asLong)
        assertEquals(20.5, slip["netWeight"].asDouble, 1e-6)
        // The slip's imageUrl must equal the URL of the single uploaded file.
        assertEquals(server.records("files").single()["url"].asString, slip["imageUrl"].asString)
    }
}
