/*
 * Provides makeOrder and none, helpers shared by the app tests, and tests the Orders tab. The
 * tests cover the status filter, the demander's switch to My demands, the error and retry path,
 * and a filter change made while a load is still running. makeOrder publishes a demand, seeds the
 * driver account, logs the driver in through the repository and grabs the demand. It then finds
 * the new order on the server and applies each status update in turn.
 */
package com.velvivio.app

import androidx.compose.ui.test.hasText
import com.velvivio.app.data.Repo
import com.velvivio.core.net.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

/** An order of [driver] on a new demand of [demander], moved by the driver through [statuses]; returns its id. */
internal fun AppTestBase.makeOrder(demander: String, driver: String, vararg statuses: String, fields: List<Pair<String, Any?>> = emptyList()): Long {
    // Extra fields are passed to publishDemand as varargs, so callers can set the demand's
    // address, coordinates or weights.
    val demandId = publishDemand(demander, *fields.toTypedArray())
    // Seeds the driver with a fixed password so that the repository login below succeeds.
    server.seedUser(driver, "pass1234", "DRIVER")
    return runBlocking {
        val r = Repo(Session.user(app)); r.loginByPassword(driver, "pass1234"); r.grab(demandId)
        // The grab creates the order, which is found here by its demandId. first throws if no
        // order was created.
        val id = server.records("orders").first { it["demandId"].asLong == demandId }["id"].asLong
        // Statuses are applied one after another as given, so callers list them in transition
        // order. With none, the order stays as grabbed.
        statuses.forEach { r.updateOrderStatus(id, it) }
        id
    }
}

/**
 * Uses a substring match, so it is true only when no node's text contains [text] anywhere,
 * including inside a longer label.
 */
internal fun AppTestBase.none(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

class OrdersTest : AppTestBase() {
    private val demander = "13600000005"
    private val driver = "13800000001"

    @Test fun driverFiltersOrdersByStatus() {
        makeOrder(demander, driver, "TRANSPORTING", fields = listOf("fromAddress" to "甲牧场"))
        // This order gets no status change, so the 运输中 filter below must drop it.
        makeOrder(demander, driver, fields = listOf("fromAddress" to "乙牧场"))
        launchAs("DRIVER", phone = driver); click("订单", exact = true)
        waitText("甲牧场"); waitText("乙牧场")
        click("运输中", exact = true)
        // waitUntil is needed because the 乙牧场 row goes away only after the filtered list reloads.
        compose.waitUntil(8000) { none("乙牧场") }; waitText("甲牧场")
        click("已取消", exact = true); waitText("这里还没有订单")
        click("去大厅看看"); waitText("货源大厅")
    }

    @Test fun demanderSwitchesToTheirDemands() {
        makeOrder(demander, driver, fields = listOf("fromAddress" to "丙牧场"))
        publishDemand(demander, "fromCity" to "赤峰")
        launchAs("DEMANDER", phone = demander); click("订单", exact = true)
        waitText("丙牧场"); assertTrue(none("赤峰"))
        click("我的货源", exact = true); waitText("赤峰"); waitText("待接单")
        click("赤峰"); waitText("货源详情")
    }

    @Test fun listErrorShowsTheMessageAndRetries() {
        makeOrder(demander, driver, "TRANSPORTING", fields = listOf("fromAddress" to "丁牧场"))
        launchAs("DRIVER", phone = driver); click("订单", exact = true); waitText("丁牧场")
        // The failure hits the reload started by the filter tab, not the first list that already
        // showed.
        server.failNext("/order/list", msg = "订单服务繁忙")
        click("运输中", exact = true); waitText("订单服务繁忙")
        assertTrue(none("丁牧场"))
        click("重试"); waitText("丁牧场")
    }

    @Test fun switchingWhileALoadRunsEndsOnTheList() {
        makeOrder(demander, driver, "TRANSPORTING", fields = listOf("fromAddress" to "戊牧场"))
        launchAs("DRIVER", phone = driver); click("订单", exact = true); waitText("戊牧场")
        // Holds the next list load, the one for 已完成, for 1.5 s so that switching back to 运输中
        // happens while it runs.
        server.delayNext("/order/list", 1500)
        click("已完成", exact = true); click("运输中", exact = true); waitText("戊牧场")
        Thread.sleep(2500); until { true }                              // the slow load, cancelled by the switch, has ended
        // No 重试 on screen means the cancelled load did not surface as an error.
        assertTrue(none("重试")); waitText("戊牧场")
    }
}
