/*
 * Renders the home screen for a visitor who is not signed in: a greeting based on the time of day,
 * the brand title and tagline, a filled hero card, a card holding only a section header, and a
 * full-width button. Both buttons push Screen.Login onto the app state read from LocalApp, so the
 * screen keeps no state of its own.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvivio.app.LocalApp
import com.velvivio.app.Screen
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSection
import com.velvivio.core.ui.NcText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun greeting(): String {
    // "H" gives the hour as 0 to 23 in the device's default time zone; the locale does not change
    // the time zone.
    val h = SimpleDateFormat("H", Locale.CHINA).format(Date()).toInt()
    // Each branch checks only an upper bound because earlier branches have already caught the
    // lower hours, so their order matters: at 13:30, h is 13 and the third branch wins; from 18
    // onward the else branch wins.
    return when {
        h < 5 -> "夜深了"
        h < 11 -> "早上好"
        h < 14 -> "中午好"
        h < 18 -> "下午好"
        else -> "晚上好"
    }
}

@Composable
internal fun GuestHome() {
    // Both buttons below push onto this shared state instead of navigating locally.
    val state = LocalApp.current
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // This gap sits below the status-bar inset that statusBarsPadding already added.
        Spacer(Modifier.height(56.dp))
        // 问候语 + 品牌
        Text(greeting(), color = NcColors.textTertiary, fontSize = NcText.sm)
        Spacer(Modifier.height(8.dp))
        Text("牛车车", color = NcColors.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("活牛运输 · 车货匹配 · 全程可跟踪", color = NcColors.textSecondary, fontSize = NcText.base)

        Spacer(Modifier.height(28.dp))

        // Hero 卡
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(NcColors.primary, RoundedCornerShape(NcRadius.xl))
                .padding(20.dp),
        ) {
            Column {
                Text("一辆车，一趟活，当天结", color = NcColors.onPrimary, fontSize = NcText.xl, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text("司机接单承运，货主发布货源，中介区域管理", color = NcColors.onPrimarySoft, fontSize = NcText.sm)
                Spacer(Modifier.height(16.dp))
                // The button spans 60% of the card's inner width, which is already reduced by the
                // 20.dp padding.
                NcSecondaryButton("立即登录", { state.push(Screen.Login) }, Modifier.fillMaxWidth(0.6f), height = 40.dp)
            }
        }

        Spacer(Modifier.height(20.dp))
        NcCard { NcSection("功能介绍") }

        Spacer(Modifier.height(20.dp))
        // This button opens the same Login screen as the hero card's button.
        NcPrimaryButton("手机号登录 / 注册", { state.push(Screen.Login) }, Modifier.fillMaxWidth())

        Spacer(Modifier.height(24.dp))
    }
}
