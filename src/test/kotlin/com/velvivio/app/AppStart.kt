package com.velvivio.app

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Not a test (surefire runs *Test only): `./run.sh` starts the app here against the backend velvivio.backend names. */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        }
    }
}
