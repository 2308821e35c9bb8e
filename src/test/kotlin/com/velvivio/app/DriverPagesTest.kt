package com.velvivio.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.annotation.Config

class DriverPagesTest : AppTestBase() {
    /**
     * This is also launchAs's default phone. Each order below uses it as the driver, and uses
     * demander as the other party.
     */
    private val driver = "13800000001"
    private val demander = "13600000007"

    /**
     * Logs in as a driver, switches to the 我的 tab and opens the named entry there.
     */
    private fun open(entry: String) { launchAs("DRIVER", phone = driver); click("我的", exact = true); click(entry) }

    /** Answers the image picker the page just opened with a small file, then waits for its upload. */
    private fun pick() {
        // The current number of file records sets the name and width of the next image. The first
        // pick is pick0.png at 4 px wide and the next is pick1.png at 5 px, so each upload is a
        // different PNG.
        val files = server.records("files").size
        answerPicker(png("pick$files.png", 4 + files))
        // Waits both for the server to hold one more file record and for none to report 上传中, so
        // the next step never overlaps an upload.
        compose.waitUntil(8000) { server.records("files").size > files && none("上传中") }
    }

    /** An order of the driver from [city], moved to [status] (null: just grabbed); the demander confirms it at [price] unless it is 0. */
    private fun order(city: String, price: Double = 0.0, status: String? = "ARRIVED_END"): Long {
        // A null status gives an empty list, so makeOrder gets no status arguments at all.
        val id = makeOrder(demander, driver, *listOfNotNull(status).toTypedArray(), fields = listOf("fromCity" to city))
        // Logs the session in as the demander to confirm delivery at the price. A later launchAs
        // logs back in as the driver.
        if (price > 0) runBlocking { Repo(Session.user(app)).run { loginByPassword(demander, "pass1234"); confirmDelivery(id, price) } }
        return id
    }

    private fun clickNth(text: String, i: Int) {
        // Unlike click, this does not wait for the text first. The i-th node must already be on
        // screen, as with the repeated 编辑 and 解绑 buttons on vehicle cards.
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[i].performClick(); compose.waitForIdle()
    }

    @Test fun verificationUploadsOcrAndSubmits() {
        open("实名与资质"); waitText("尚未提交实名认证"); click("去实名认证")
        // The first photo triggers the ID-card recognition toast. After two more, submitting still
        // reports the 驾驶证副页 missing, so all four pictures must be present before the form is
        // accepted.
        click("＋", exact = true); pick()
        waitToast("已自动识别身份证信息")
        repeat(2) { click("＋", exact = true); pick() }
        click("提交认证"); waitToast("还缺：驾驶证副页")
        click("＋", exact = true); pick()
        click("提交认证"); waitToast("已提交，等待平台审核")
        waitText("认证审核中"); waitText("修改资料")
        val v = server.user(driver)!!["verify"].asJsonObject
        assertEquals("PENDING", v["status"].asString)
        val docs = v["docs"].asJsonObject
        assertEquals("测试用户", docs["realName"].asString)
        // The recognised ID number stored in docs must be 18 characters long.
        assertEquals(18, docs["idCardNo"].asString.length)
        listOf("idCardFront", "idCardBack", "driverLicenseFront", "driverLicenseBack").forEach { assertTrue(docs[it].asString.contains("/files/")) }
    }

    @Test fun rejectedVerificationShowsTheReasonAndTheForm() {
        // The verification is submitted through Repo and then rejected on the server, before the
        // app ever shows the page.
        val id = server.seedUser(driver, "pass1234", "DRIVER")
        runBlocking { Repo(Session.user(app)).run { loginByPassword(driver, "pass1234"); submitVerify(mapOf("realName" to "张三", "idCardNo" to "11010119900101001X",
            "idCardFront" to "a", "idCardBack" to "b", "driverLicenseFront" to "c", "driverLicenseBack" to "d")) } }
        server.review("verify", id, false, "身份证照片模糊")
        open("实名与资质"); waitText("认证被驳回"); waitText("身份证照片模糊")
        // Reopening the form shows the previously submitted real name.
        click("去实名认证"); waitText("张三")
    }

    // A text field in a dialog never idles under Robolectric on windows wider than 320dp (robolectric#8460).
    @Test fun healthCertificateChecksDateAndPhotoThenAdds() {
        open("实名与资质"); waitText("还没有上传证件")
        // An unparseable date goes in first, so the date format check is the first to fire.
        click("新增证件"); type("证件编号", "HC-001"); type("到期日期", "明年三月")
        click("提交", exact = true); waitToast("到期日期格式应为 2027-11-08")
        // With a valid date but no photo, the photo check fires next. After the upload, a past
        // date is refused as expired.
        type("到期日期", "2030-06-01"); click("提交", exact = true); waitToast("请上传证件照片")
        click("＋照片"); pick()
        type("到期日期", "2020-01-01"); click("提交", exact = true); waitToast("证件已过期")
        // The next submit response is held for 1500 ms, so the button can be seen in its disabled
        // 提交中… state.
        type("到期日期", "2030-06-01"); server.delayNext("/health-cert/submit", 1500)
        click("提交", exact = true); compose.onNodeWithText("提交中…").assertIsNotEnabled()   // no second certificate while it is sent
        waitToast("已提交，等待平台核验")
        // Once the submit succeeds, the list shows the certificate number and a count of one.
        waitText("编号 HC-001"); waitText("1 份")
        val c = server.records("healthCerts").single()
        assertEquals("HEALTH", c["certType"].asString); assertEquals("测试用户", c["driverName"].asString)
        assertTrue(c["imageUrl"].asString.contains("/files/"))
        // Reviewed certificates read as such once the page loads again.
        runBlocking { Repo(Session.user(app)).submitHealthCert(mapOf("certType" to "HEALTH", "certNo" to "HC-002", "expireDate" to "2030-06-01", "imageUrl" to c["imageUrl"].asString)) }
        // The second record is expected to have the next id. The first is approved and the second
        // rejected, so the list shows one of each state.
        server.review("healthCert", c["id"].asInt, true); server.review("healthCert", c["id"].asInt + 1, false, "照片模糊")
        // Going back and reopening the page reloads the list, which brings in the review results.
        compose.onNodeWithContentDescription("返回").performClick(); click("实名与资质"); waitText("已核验"); waitText("已拒绝")
    }

    @Test fun vehiclesBindEditSetDefaultUnbind() {
        open("我的车辆"); waitText("还没有绑定车辆")
        click("添加车辆"); click("提交审核"); waitToast("请填写车牌号")
        // The plate is typed in lower case and expected back as 川A12345. The first vehicle becomes
        // the default and is shown as pending review.
        type("车牌号", "川a12345"); click("黄牌"); click("高栏车"); click("提交审核")
        waitToast("已提交，等待平台审核"); waitText("川A12345"); waitText("默认"); waitText("待审核")
        click("添加车辆"); type("车牌号", "川B54321"); click("蓝牌"); click("栏板车"); click("提交审核"); waitText("川B54321")
        click("设为默认"); waitToast("已设为默认")
        // After the second vehicle is set as default, the first record's isDefault is 0 and the
        // second's is 1.
        assertEquals(listOf(0, 1), server.records("vehicles").map { it["isDefault"].asInt })
        clickNth("编辑", 0); waitText("修改车辆"); type("载重", "30吨"); click("提交审核")
        // The edit is checked on the server record, because the load capacity field is not looked
        // for on screen.
        compose.waitUntil(8000) { server.records("vehicles")[0]["loadCapacity"].asString == "30吨" }
        // Unbinding the card at index 1 removes 川B54321, and only 川A12345 remains on the server.
        waitText("我的车辆"); clickNth("解绑", 1); waitToast("已解绑")
        compose.waitUntil(8000) { none("川B54321") }
        assertEquals(listOf("川A12345"), server.records("vehicles").map { it["plateNo"].asString })
    }

    @Test fun rejectedVehicleShowsReasonAndResubmit() {
        open("我的车辆"); click("添加车辆"); type("车牌号", "川C00001"); click("黄牌"); click("高栏车"); click("提交审核"); waitText("待审核")
        server.review("vehicle", server.records("vehicles").single()["id"].asInt, false, "行驶证不清晰")
        // Going back and reopening 我的车辆 reloads the list, so the rejection reason appears.
        compose.onNodeWithContentDescription("返回").performClick(); click("我的车辆")
        waitText("行驶证不清晰"); waitText("已驳回"); click("修改重提"); waitText("修改车辆")
    }

    @Test fun walletShowsBalanceAndPagesTransactions() {
        // The balance is 100 + (200 + 201 + … + 219) = 100 + 4000 + 190 = 4290, which shows as
        // ¥4,290.00 across 21 transactions.
        order("甲城", 100.0); repeat(20) { order("乙城", 200.0 + it) }
        launchAs("DRIVER", phone = driver); waitText("¥4,290.00")
        click("收支明细"); waitText("累计 21 笔")
        // The 100 order is the oldest, so it is not on the first page. Scrolling to item 21 loads
        // it, and item 22 is the end-of-list footer.
        assertTrue(none("+100.00"))
        compose.onNode(hasScrollAction()).performScrollToIndex(21)
        waitText("+100.00"); compose.onNode(hasScrollAction()).performScrollToIndex(22); waitText("没有更多了")
    }

    @Test fun walletLoadErrorRetries() {
        order("甲城", 150.0)
        // Only the next transactions request fails, so the retry gets the real list.
        server.failNext("/account/transactions", msg = "流水服务繁忙")
        launchAs("DRIVER", phone = driver); click("收支明细")
        waitText("流水服务繁忙"); click("重试"); waitText("+150.00")
    }

    @Test fun tripRecordsFilterPageAndOpenAnOrder() {
        // The 甲城 order is left just grabbed. The 20 乙城 orders reach ARRIVED_END and are confirmed
        // at 300.
        val first = order("甲城", status = null); repeat(20) { order("乙城", 300.0) }
        open("行程记录"); waitText("累计 21 笔行程")
        // Like the wallet, the oldest trip is not on the first page. It appears only after 加载更多.
        assertTrue(none("甲城"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多")); click("加载更多"); waitText("甲城")
        // 已完成 hides the just-grabbed 甲城 order, and 进行中 hides the finished 乙城 orders.
        click("已完成", exact = true); compose.waitUntil(8000) { none("甲城") }; waitText("乙城")
        click("进行中", exact = true); compose.waitUntil(8000) { none("乙城") }
        click("甲城"); waitText("订单详情")
        // The detail page must show the server's order number for the first order.
        waitText(server.records("orders").first { it["id"].asLong == first }["orderNo"].asString)
    }
}
