/*
 * Walks through the further pages of the profile menu, as a demander unless a test asks otherwise:
 * addresses, coupons, invoices, market prices and notices. open launches as me and taps a row
 * under 我的. clickNth picks the nth clickable node with a given text when several rows share a
 * button label. The address tests check the server's addresses records after each save. saved also
 * waits for the form, found by its 地址用途 field, to close.
 */
package com.velvivio.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Addresses, coupons, invoices, market prices and notices, each opened from the profile menu. */
class MoreTest : AppTestBase() {
    private val me = "13800000001"

    private fun open(row: String, role: String = "DEMANDER") { launchAs(role, phone = me); click("我的", exact = true); click(row) }
    private fun clickNth(text: String, n: Int) {
        // waitForIdle lets the effects of the click settle before the next step.
        compose.onAllNodes(hasText(text) and hasClickAction())[n].performClick(); compose.waitForIdle()
    }
    private fun addresses() = server.records("addresses")

    private fun fillAddress(name: String, phone: String, detail: String) {
        type("联系人", name); type("手机号", phone); type("详细地址", detail); click("保存", exact = true)
    }
    /** Waits for the stand-in to hold [check] and the form to close. */
    private fun saved(check: () -> Boolean) { compose.waitUntil(8000) { check() }; compose.waitUntil(8000) { none("地址用途") } }

    @Test fun addEditSetDefaultAndDeleteAddresses() {
        open("收货地址"); click("新增地址")
        // Saving an empty form is refused with a toast about the missing contact.
        click("保存", exact = true); waitToast("请填写联系人")
        fillAddress("张三", "13900000001", "一号牧场"); saved { addresses().size == 1 }; waitText("张三")
        click("新增", exact = true); fillAddress("李四", "13900000002", "二号牧场"); saved { addresses().size == 2 }; waitText("李四")
        // The first edit button belongs to 张三, as the server check after the save confirms.
        clickNth("编辑", 0); type("详细地址", "三号牧场"); click("保存", exact = true)
        saved { addresses().first { it["contactName"].asString == "张三" }["detailAddress"].asString == "三号牧场" }
        waitText("三号牧场")
        // The second card's set-default makes 李四 the only address with isDefault 1.
        clickNth("设为默认", 1); waitToast("已设为默认")
        assertEquals("李四", addresses().single { it["isDefault"].asInt == 1 }["contactName"].asString)
        // The default one comes first and has no set-default button.
        assertEquals(1, compose.onAllNodes(hasText("设为默认")).fetchSemanticsNodes().size)
        // After that reorder, the second card is 张三's, so deleting it leaves only 李四.
        clickNth("删除", 1); waitToast("已删除")
        compose.waitUntil(8000) { none("张三") }
        assertEquals(listOf("李四"), addresses().map { it["contactName"].asString })
    }

    @Test fun addressLoadErrorRetries() {
        // The first list request fails with a message, and 重试 then loads the empty list.
        server.failNext("/address/list", msg = "地址服务繁忙")
        open("收货地址"); waitText("地址服务繁忙")
        click("重试"); waitText("还没有添加地址")
    }

    @Test fun claimCouponMovesItToMine() {
        open("我的优惠券"); waitText("新用户运费立减券"); waitText("长途专线优惠券")
        click("我的券"); waitText("还没有优惠券")
        click("可领取")
        // Claiming the first available coupon moves it to 我的券 as unused and removes it from the
        // claimable list.
        clickNth("领取", 0); waitToast("领取成功")
        waitText("未使用"); waitText("新用户运费立减券"); assertTrue(none("长途专线优惠券"))
        click("可领取"); waitText("长途专线优惠券"); assertTrue(none("新用户运费立减券"))
        // Claimed elsewhere meanwhile: the second claim shows the server's message.
        runBlocking { Repo(Session.user(app)).claimCoupon(2) }
        // The remaining coupon was claimed directly through Repo, so the app's claim is refused
        // with the server's message and no third coupon record is made.
        clickNth("领取", 0); waitToast("已领取过该券")
        assertEquals(2, server.records("coupons").size)
    }

    @Test fun applyInvoiceForACompletedOrder() {
        // After delivery is confirmed, the order can be picked for invoicing and is listed by its
        // amount 3,000.00.
        val orderId = makeOrder(me, "13800000002", "ARRIVED_END")
        runBlocking { Repo(Session.user(app)).apply { loginByPassword(me, "pass1234"); confirmDelivery(orderId, 0.0) } }
        open("我的发票"); waitText("暂无开票记录")
        click("申请开票"); click("3,000.00")
        type("接收邮箱", "fin@farm.cn"); click("提交", exact = true)
        // A missing title is refused before any request is made, so the server has no invoice.
        waitToast("请填写抬头"); assertTrue(server.records("invoices").isEmpty())
        type("发票抬头", "某某牧业"); server.delayNext("/invoice/apply", 1500)
        // The 1.5 second delay keeps the submission open long enough to see the button disabled
        // while it is being sent.
        click("提交", exact = true); compose.onNodeWithText("提交中…").assertIsNotEnabled()   // no second application while it is sent
        waitToast("已提交开票申请"); waitText("某某牧业"); waitText("处理中"); waitText("¥3,000.00")
        val v = server.records("invoices").single()
        // The single invoice records the order id and the amount 3000.
        assertEquals(orderId, v["orderId"].asLong); assertEquals(3000.0, v["amount"].asDouble, 0.001)
    }

    @Test fun marketPrices() {
        open("牛价行情"); waitText("今日牛价"); waitText("更新时间")
        // Rises and falls are marked with ▲ and ▼.
        waitText("内蒙古"); waitText("¥32.60"); waitText("▲ 1.56%"); waitText("▼")
    }

    @Test fun marketFailureShowsEmpty() {
        server.failNext("/public/market-price")
        // A failed market request shows the empty state.
        open("牛价行情"); waitText("暂无行情数据")
    }

    @Test fun noticesWithDetail() {
        open("平台公告", role = "DRIVER"); waitText("平台运费结算规则更新"); waitText("冬季运输安全须知")
        click("活牛跨省调运检疫提醒")
        // Opening a notice shows a dialog, which 确定 closes.
        waitText("确定"); click("确定")
        compose.waitUntil(8000) { none("确定") }
    }
}
