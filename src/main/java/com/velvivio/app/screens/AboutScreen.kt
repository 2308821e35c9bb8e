/*
 * Renders the About screen: a top bar over a centred column with the logo, name, version badge, an
 * update-check button, a card that opens the demo tracking screen, and a product statement card.
 * Navigation goes through the app object from LocalApp, which pops on back and pushes
 * Screen.DemoTrack. The button label follows the shared UpdateManager state.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvivio.app.LocalApp
import com.velvivio.app.R
import com.velvivio.app.Screen
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.update.VersionBadge
import com.velvivio.core.update.UpdateManager
import com.velvivio.core.update.UpdateState
import java.io.File
import kotlin.io.walkTopDown

/** 关于：Logo+版本+检查更新+Demo跟踪+品牌声明+软件声明 */
@Composable
fun AboutScreen() {
    val app = LocalApp.current
    val context = LocalContext.current
    // Read on every composition; the button label below is derived from this snapshot only.
    val updState = UpdateManager.state
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        // Back returns to whatever screen pushed this one.
        NcTopBar("关于牛车车", onBack = { app.pop() })
        Column(Modifier.padding(NcSpace.page), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(24.dp))
            // Null content description, so accessibility services skip the logo image.
            Image(painterResource(R.drawable.nc_logo), null, Modifier.height(56.dp))
            Spacer(Modifier.height(10.dp))
            Text("牛车车", color = NcColors.ink, fontSize = NcText.xxl, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // The 16 here matches the 16 passed to UpdateManager.check below, so change both
            // together with the version string.
            VersionBadge("1.0.15", 16)
            Spacer(Modifier.height(10.dp))
            // True only while the state is UpdateState.Checking; any other state, including
            // errors, shows the normal label.
            val checking = updState is UpdateState.Checking
            // Each press calls init with the context before check, in that order; only the label
            // changes while checking, so pressing again still starts another init and check.
            NcSecondaryButton(if (checking) "检查中…" else "检查更新",
                { UpdateManager.init(context); UpdateManager.check(context, "user", 16, false) },
                Modifier.width(140.dp), height = 36.dp)
            Spacer(Modifier.height(20.dp))
            // Pushes rather than replaces, so back from the demo screen returns here.
            NcCard(onClick = { app.push(Screen.DemoTrack) }) {
                Text("Demo 跟踪", color = NcColors.ink, fontSize = NcText.md)
            }
            NcCard {
                Text("牛车车 · 企业级 AI 客服平台", color = NcColors.ink, fontSize = NcText.md, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text("软件声明：牛车车为企业级 AI 客服平台客户端，通过系统提供的 HTTPS 接口与后端通信，提供会话管理、AI 应答、知识库、文件与用户中心等能力。",
                    color = NcColors.inkSub, fontSize = NcText.base, lineHeight = 21.sp)
            }
        }
    }
}

/** 目录大小（递归） */
internal fun dirSize(dir: java.io.File): Long =
    if (!dir.exists()) 0L else dir.walkTopDown().filter { it.isFile }.fold(0L) { s, f -> s + f.length() }
