/*
 * Tests the demand publishing form as a demander: filling both ends, taking each end's coordinates
 * from the placed device position, the reference price estimate, a photo upload and the publish.
 * It then checks the stored demand and that a driver sees it in the hall. The second test walks
 * the validation order: loading address, then cattle count, then both coordinates before an
 * estimate, then a server error from the estimate. Fields are addressed by label and index because
 * the loading and unloading sections share labels.
 */
package com.velvivio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PublishTest : AppTestBase() {
    private val me = "13600000003"

    /** Types into the [index]-th field labelled [label] (装车 side first, then 卸车). */
    private fun field(label: String, index: Int, text: String) =
        compose.onAllNodes(hasText(label, substring = true) and hasSetTextAction())[index].performTextReplacement(text)

    /**
     * Joins every text of the 平台参考价 node so that the estimate shown can be compared before and
     * after a change.
     */
    private fun hint() = node("平台参考价").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    private fun locate(index: Int) {
        // Index 0 is the loading side and index 1 is the unloading side. The button is scrolled
        // into view before it is clicked.
        compose.onAllNodes(hasText("取当前位置") and hasClickAction())[index].apply { performScrollTo() }.performClick()
    }

    private fun fillBothEnds() {
        field("省份", 0, "内蒙古"); field("城市", 0, "包头"); field("详细地址", 0, "牧场路1号")
        field("联系人", 0, "王五"); field("联系电话", 0, "13600009999")
        // Only the loading side gets a contact, which leaves the receiver to default to the
        // sender.
        field("省份", 1, "河北"); field("城市", 1, "石家庄"); field("详细地址", 1, "肉联厂")
    }

    @Test fun publishesAndDriversSeeIt() {
        // The device position before the first locate becomes the loading coordinates, checked
        // below as fromLat 40.60.
        placeDevice(40.60, 109.80)
        val scenario = launchAs("DEMANDER", phone = me)
        click("发布货源"); waitText("装车信息")
        fillBothEnds()
        locate(0); waitToast("已记录装车坐标")
        // Moving the device before the second locate gives the unloading end its own coordinates,
        // toLat 38.00.
        placeDevice(38.00, 114.50)
        locate(1); waitToast("已记录卸车坐标")
        type("品种", "西门塔尔"); type("数量", "12"); click("高栏车")
        click("参考价测算"); waitToast("已填入参考价")
        val highRail = hint(); click("栏板车"); click("参考价测算"); until { hint() != highRail }   // the estimate follows the vehicle
        // Attach a photo: the picker answers with an image, which goes up to the stand-in and shows in its thumbnail.
        click("＋")
        answerPicker(png("cow.png"))
        until { server.records("files").size == 1 }
        until { imageShown(server.records("files").single()["url"].asString) }
        // Clicks the first clickable node reading 发布货源, which still works if the label shows more
        // than once.
        compose.onAllNodes(hasText("发布货源") and hasClickAction())[0].performClick()
        waitToast("货源已发布"); waitText("我的货源"); waitText("包头")
        val d = server.records("demands").single()
        assertEquals(40.60, d["fromLat"].asDouble, 1e-6); assertEquals(38.00, d["toLat"].asDouble, 1e-6)
        // photos holds the URL of the single uploaded file.
        assertEquals(server.records("files").single()["url"].asString, d["photos"].asString)
        assertEquals("王五", d["toContact"].asString)                 // receiver defaults to the sender
        // The stored estimate comes from the 参考价测算 step, so it must be positive.
        assertTrue(d["estimatedPrice"].asDouble > 0)
        scenario.close()
        // 12 头 is the quantity typed earlier, shown on the hall card.
        launchAs("DRIVER"); click("大厅"); waitText("包头"); waitText("12 头")
    }

    @Test fun missingFieldsKeepTheFormAndEstimateErrorsShow() {
        launchAs("DEMANDER", phone = me)
        click("去发布"); waitText("装车信息")                        // from the empty state of My demands
        compose.onAllNodes(hasText("发布货源") and hasClickAction())[0].performClick()
        // The first failing check is the loading address, and the form stays open.
        waitToast("请填写装车地"); waitText("装车信息")
        fillBothEnds(); compose.onAllNodes(hasText("发布货源") and hasClickAction())[0].performClick()
        waitToast("请填写牛只数量"); waitText("装车信息")
        click("参考价测算"); waitToast("请先填写牛只数量")
        // The estimate needs the quantity first and then both coordinates.
        type("数量", "8"); click("参考价测算"); waitToast("请先给装车地、卸车地取当前位置")
        placeDevice(40.60, 109.80); locate(0); waitToast("已记录装车坐标")
        placeDevice(38.00, 114.50); locate(1); waitToast("已记录卸车坐标")
        server.failNext("/demand/price", msg = "测算服务维护中")
        click("参考价测算"); waitToast("测算服务维护中")
        // None of the failed attempts created a demand.
        assertTrue(server.records("demands").isEmpty())
    }
}
