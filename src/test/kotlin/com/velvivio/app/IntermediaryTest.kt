/*
 * Checks the intermediary's profile pages: the workbench statistics and invite code, invite
 * records, statements, fleet drivers and commissions. fleetWithOrder seeds the shared case on the
 * server. d1 joins the fleet through an approved invite and hauls an order that the demander
 * confirms at 1000. That confirmation gives one statement and a 5% commission of 50. open launches
 * as the intermediary and taps an entry under 我的, so a test seeds the server before calling it.
 */
package com.velvivio.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IntermediaryTest : AppTestBase() {
    private val inter = "13900000010"
    private val d1 = "13800000021"
    private val d2 = "13800000022"
    private val demander = "13600000008"

    /**
     * An exact match on 我的 avoids other nodes that merely contain it.
     */
    private fun open(entry: String) { launchAs("INTERMEDIARY", phone = inter); click("我的", exact = true); click(entry) }

    /** d1 joins the intermediary's fleet and hauls one order that the demander confirms at ¥1000 (5% commission). */
    private fun fleetWithOrder(): Long {
        server.seedUser(inter, "pass1234", "INTERMEDIARY"); server.seedUser(d1, "pass1234", "DRIVER")
        // The id returned by addInvite is passed as a Long to decideInvite, and the intermediary
        // approves the invite through Repo.
        val invite = server.addInvite(inter, d1)
        runBlocking { Repo(Session.user(app)).run { loginByPassword(inter, "pass1234"); decideInvite(invite.toLong(), true) } }
        // makeOrder leaves the order at ARRIVED_END, so the demander can confirm the delivery
        // next.
        val id = makeOrder(demander, d1, "ARRIVED_END")
        // Confirming at 1000 gives 1000 × 5% = 50, which is shown later as ¥50.00 and +50.00.
        runBlocking { Repo(Session.user(app)).run { loginByPassword(demander, "pass1234"); confirmDelivery(id, 1000.0) } }
        return id
    }

    /**
     * Looks up the server-generated order number. first throws when the id is absent.
     */
    private fun orderNo(id: Long) = server.records("orders").first { it["id"].asLong == id }["orderNo"].asString

    @Test fun homeShowsStatsAndCopiesTheInviteCode() {
        fleetWithOrder()
        open("中介工作台"); waitText("累计佣金")
        waitText("¥50.00"); waitText("5%"); waitText("本月单量")
        val code = server.inviteCodeOf(inter)
        // The text copied to the clipboard must equal the code shown.
        waitText(code); click("复制", exact = true); waitToast("邀请码已复制")
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun homeLoadErrorRetries() {
        launchAs("INTERMEDIARY", phone = inter); click("我的", exact = true)
        // Set after the home tab has loaded its own stats.
        server.failNext("/statistics/home", msg = "统计服务繁忙")
        // The workbench shows the server's message. Because the failure is used up, 重试 reloads the
        // page and shows the invite code.
        click("中介工作台"); waitText("统计服务繁忙")
        click("重试"); waitText("我的邀请码"); waitText(server.inviteCodeOf(inter))
    }

    @Test fun invitesConfirmOneRejectOne() {
        listOf(inter to "INTERMEDIARY", d1 to "DRIVER", d2 to "DRIVER").forEach { (p, r) -> server.seedUser(p, "pass1234", r) }
        server.addInvite(inter, d1); server.addInvite(inter, d2)
        open("邀请记录"); waitText("用户0021"); waitText("用户0022")
        // Newest first: the first card is d2's.
        compose.onAllNodes(hasText("确认归属") and hasClickAction())[0].performClick()
        waitToast("已确认"); waitText("已通过")
        // With d2 approved, only d1's card is still pending, so the reject applies to d1.
        click("拒绝", exact = true); waitToast("已拒绝"); waitText("已驳回")
        assertTrue(none("确认归属"))
        val byInvitee = server.records("invites").associate { it["inviteeId"].asInt to it["status"].asString }
        assertEquals("APPROVED", byInvitee[server.user(d2)!!["id"].asInt])
        assertEquals("REJECTED", byInvitee[server.user(d1)!!["id"].asInt])
        // The approval sets d2's intermediaryId to the intermediary's id.
        assertEquals(server.user(inter)!!["id"].asInt, server.user(d2)!!["intermediaryId"].asInt)
    }

    @Test fun statementIsConfirmedNotDeleted() {
        fleetWithOrder()
        // The only statement, created by the delivery confirmation, starts pending.
        open("对账单"); waitText(server.records("statements").single()["statementNo"].asString); waitText("待审核")
        click("确认对账"); waitText("确认对账单"); click("确认", exact = true)
        waitToast("已确认"); waitText("CONFIRMED")
        assertTrue(none("确认对账"))
        assertEquals("CONFIRMED", server.records("statements").single()["status"].asString)
        // Confirming the statement credits the 50 commission to the intermediary's balance.
        assertEquals(50.0, server.user(inter)!!["balance"].asDouble, 1e-6)
    }

    @Test fun failedStatementConfirmOnlyToasts() {
        fleetWithOrder()
        // The next confirm request fails, so only a toast follows. The button stays and the
        // statement remains PENDING.
        server.failNext("/confirm", msg = "对账服务繁忙")
        open("对账单"); click("确认对账"); click("确认", exact = true)
        waitToast("对账服务繁忙"); waitText("确认对账")
        assertEquals("PENDING", server.records("statements").single()["status"].asString)
    }

    @Test fun driversListAndDetail() {
        val id = fleetWithOrder()
        // d1 is listed with the one order from the fixture.
        open("名下司机"); waitText("用户0021"); waitText("往来订单：1")
        click("详情"); waitText("承运单量"); waitText(orderNo(id))
        // The test waits until the detail's heading is gone after closing it.
        click("关闭", exact = true); compose.waitUntil(8000) { none("承运单量") }
    }

    @Test fun commissionsList() {
        val id = fleetWithOrder()
        // The commission row shows the order number, +50.00, the order amount ¥1,000.00 and the 5%
        // rate.
        open("佣金明细"); waitText(orderNo(id)); waitText("+50.00"); waitText("¥1,000.00"); waitText("5%")
    }
}
