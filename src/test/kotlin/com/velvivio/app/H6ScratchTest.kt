package com.velvivio.app

import org.junit.Test

class H6ScratchTest : AppTestBase() {
    @Test fun dialog() {
        launchAs("DRIVER"); click("我的", exact = true); click("实名与资质"); waitText("还没有上传证件")
        click("新增证件"); waitText("证件编号")
    }
}
