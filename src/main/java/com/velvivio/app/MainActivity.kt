/*
 * Hosts the Compose UI in UserApp and turns notification-tap extras into pending values on
 * PushCenter, read from the launch intent in onCreate and again from each later intent in
 * onNewIntent. PushCenter.appVisible is true only between onStart and onStop.
 */
package com.velvivio.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.velvivio.core.auth.OneClickLogin
import com.velvivio.core.push.Notify
import com.velvivio.core.push.PushCenter
import com.velvivio.stubs.StandInOneClickProvider

/** 启动页：承载 UserApp，并把通知点击（nc_open / nc_order_id）交给 PushCenter。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!OneClickLogin.available) OneClickLogin.install(StandInOneClickProvider(applicationContext))
        readTap(intent)
        setContent { UserApp(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readTap(intent)
    }

    /**
     * Set here and cleared in onStop, so the flag covers only the time the activity is started.
     */
    override fun onStart() { super.onStart(); PushCenter.appVisible = true }

    override fun onStop() { PushCenter.appVisible = false; super.onStop() }

    private fun readTap(intent: Intent) {
        when (intent.getStringExtra(Notify.EXTRA_OPEN)) {
            // A missing order id extra reads as 0L. An absent or unknown open value matches
            // neither branch and leaves PushCenter unchanged.
            Notify.OPEN_ORDER -> PushCenter.pendingOrderId = intent.getLongExtra(Notify.EXTRA_ORDER_ID, 0L)
            Notify.OPEN_MESSAGES -> PushCenter.pendingMessages = true
        }
    }
}
