/*
 * Renders a settings row that starts an update check and shows the current UpdateState as a
 * colored status label, plus a small version badge. A tap on the row sets a local manual flag and
 * then calls onCheck. An effect watching both the state and that flag shows a toast when a manual
 * check ends in UpToDate or Failed. State changes while the flag is unset produce no toast. The
 * badge is plain disabled-color text unless onClick is given, in which case it gets a pill
 * background and becomes clickable.
 */
package com.velvivio.core.update

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.toast

/**
 * 「检查更新」入口卡片行。
 *  - 点击行任意位置 → 检查更新（检查中不可点击）。
 *  - 行内显示状态：当前版本 + 检查中 / 最新 / 发现新版 / 下载进度 / 失败。
 *  - 手动检查的结果为最新或失败时弹出 Toast。
 */
@Composable
fun UpdateEntryRow(
    currentVersion: String,
    state: UpdateState,
    onCheck: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Marks that the current check came from a tap on this row; remember keeps it across
    // recompositions only.
    var manual by remember { mutableStateOf(false) }
    // Keyed on both values, so it reruns whenever the state changes or the flag flips; clearing
    // the flag reruns it, and it then exits early.
    LaunchedEffect(state, manual) {
        if (!manual) return@LaunchedEffect
        // Available clears the flag without a toast, since the status label shows the new version;
        // other states leave it set until a result arrives.
        when (val s = state) {
            is UpdateState.UpToDate -> {
                ctx.toast("已是最新版本 $currentVersion")
                manual = false
            }
            is UpdateState.Failed -> {
                ctx.toast(s.message)
                manual = false
            }
            is UpdateState.Available -> manual = false
            else -> Unit
        }
    }

    // The else branch covers any state not listed, showing the idle prompt.
    val status = when (state) {
        is UpdateState.Checking -> "检查中…"
        is UpdateState.UpToDate -> "已是最新版本"
        is UpdateState.Available -> "发现新版本 v${state.info.versionName}"
        is UpdateState.Downloading -> "正在下载 ${state.percent}%"
        is UpdateState.Downloaded, is UpdateState.NeedPermission -> "待安装新版本"
        is UpdateState.Failed -> "检查失败，点击重试"
        else -> "点击检查"
    }
    // Downloading is not included here, so a running download uses the tertiary color.
    val hasUpdate = state is UpdateState.Available || state is UpdateState.Downloaded || state is UpdateState.NeedPermission
    val statusColor = when {
        hasUpdate -> NcColors.accentInk
        state is UpdateState.Failed -> NcColors.error
        else -> NcColors.textTertiary
    }

    // The click is disabled during Checking, so repeated taps cannot restart a check in progress.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = state !is UpdateState.Checking) {
                // Must be set for the effect above to toast the coming result.
                manual = true
                onCheck()
            }
            .padding(horizontal = NcSpace.xxl, vertical = NcSpace.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the remaining width, pushing the status and chevron to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("检查更新", color = NcColors.ink, fontSize = NcText.base)
            Spacer(Modifier.height(2.dp))
            Text(
                "当前版本 $currentVersion",
                color = NcColors.textTertiary,
                fontSize = NcText.xs,
            )
        }
        Text(
            status,
            color = statusColor,
            fontSize = NcText.sm,
            fontWeight = if (state is UpdateState.Available) FontWeight.Medium else FontWeight.Normal,
        )
        Spacer(Modifier.width(6.dp))
        Text("›", color = NcColors.textDisabled, fontSize = NcText.lg)
    }
}

/**
 * 版本号角标：显示为 v1.0.0（1）。
 * 传入 onClick 时带底色并可点击，否则为禁用色纯文本。
 */
@Composable
fun VersionBadge(versionName: String, versionCode: Int, onClick: (() -> Unit)? = null) {
    // For example, versionName "1.2.0" and versionCode 12 give "v1.2.0（12）" with full-width
    // parentheses.
    val badge = "v$versionName（$versionCode）"
    if (onClick == null) {
        Text(badge, color = NcColors.textDisabled, fontSize = NcText.xs)
    } else {
        // Background and clickable come before padding, so both the fill and the tap area include
        // the padding.
        Text(
            badge,
            modifier = Modifier
                .background(NcColors.bgSunken, RoundedCornerShape(NcRadius.pill))
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = NcColors.textTertiary,
            fontSize = NcText.xs,
        )
    }
}
