/*
 * Renders the update prompt as a centered dialog driven by an UpdateState, plus two helpers that
 * turn byte counts and byte rates into short labels. UpdateSheet pulls the UpdateInfo out of the
 * five states that carry one and draws nothing for any other state. It then draws the header, the
 * changelog and an action area that depends on the state. It changes no state itself: each button
 * only calls one of the five callbacks, so progress to the next state has to come from the caller.
 * The force flag runs through the whole layout, blocking back-press and outside-tap dismissal and
 * hiding the "later" and "close" buttons.
 */
package com.velvivio.core.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText

/**
 * 更新弹窗 —— 居中 Dialog。
 *
 * 按 [UpdateState] 渲染 Available / Downloading / Downloaded / NeedPermission / Failed 各态；
 * 强更新（[UpdateInfo.force]）时返回键、点击外部均不可关闭，onDismissRequest 也不触发 onDismiss。
 *
 * 纯 UI：不触网，入参由 [UpdateState] 驱动。
 */
@Composable
fun UpdateSheet(
    state: UpdateState,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onOpenPermission: () -> Unit,
) {
    // 持有 UpdateInfo 的态才渲染；Available/Downloading/Downloaded/NeedPermission/Failed 持 info，其余空返回。
    val info: UpdateInfo = when (state) {
        is UpdateState.Available -> state.info
        is UpdateState.Downloading -> state.info
        is UpdateState.Downloaded -> state.info
        is UpdateState.NeedPermission -> state.info
        is UpdateState.Failed -> state.info
        else -> null
    } ?: return

    val force = info.force
    // Only Available carries currentVersion, so every other state yields an empty string and the
    // subtitle below leaves out the current-version part.
    val currentVerStr = (state as? UpdateState.Available)?.currentVersion ?: ""

    // 非强更才允许关闭；强更锁住。
    val onDismissSafe = remember(force, onDismiss) {
        {
            // Dialog can still call onDismissRequest on its own, so the force check is repeated
            // here. Keying remember on force and onDismiss rebuilds the lambda when either
            // changes, so it never calls a stale callback or uses an old flag.
            if (!force) {
                onDismiss()
            }
        }
    }
    // With usePlatformDefaultWidth the dialog keeps the platform's standard width, so fillMaxWidth
    // on the card fills that width rather than the whole screen.
    Dialog(
        onDismissRequest = onDismissSafe,
        properties = DialogProperties(
            dismissOnBackPress = !force,
            dismissOnClickOutside = !force,
            usePlatformDefaultWidth = true,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(NcColors.bgCard, RoundedCornerShape(20.dp))
                .padding(NcSpace.huge),
        ) {
            // ── 头部：图标 + 标题 + 副标题 ──────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(NcColors.primary, RoundedCornerShape(NcRadius.md)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "牛",
                        color = NcColors.onPrimary,
                        fontSize = NcText.lg,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the width left after the 40dp icon and the 12dp
                // gap, so long headlines wrap instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    // In a forced update the headline drops the version number; the version text
                    // shows only in the optional headline.
                    val headline = if (force) "需要更新后继续使用" else "发现新版本 v${info.versionName}"
                    Text(
                        text = headline,
                        color = NcColors.ink,
                        fontSize = NcText.xl,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(2.dp))
                    // 副标题：当前 vX.Y.Z · 大小 · 日期，缺项跳过
                    val subtitle = buildString {
                        // Each part ends in " · " and trimEnd removes the trailing separator.
                        // Example: current "1.2.0", size 5242880, blank publishedAt gives "当前
                        // v1.2.0 · 5.0 MB · ", which becomes "当前 v1.2.0 · 5.0 MB". If every part
                        // is missing, the subtitle is an empty Text.
                        if (currentVerStr.isNotBlank()) append("当前 v$currentVerStr · ")
                        if (info.size > 0) append("${formatBytes(info.size)} · ")
                        if (info.publishedAt.isNotBlank()) append(info.publishedAt)
                    }.trimEnd(' ', '·')
                    Text(
                        text = subtitle,
                        color = NcColors.textTertiary,
                        fontSize = NcText.xs,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            // 分隔：用 Box 画 1dp 线
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(NcColors.borderLight))
            Spacer(Modifier.height(10.dp))

            // ── 更新内容 ───────────────────────
            Text("更新内容", color = NcColors.textSecondary, fontSize = NcText.sm)
            Spacer(Modifier.height(6.dp))
            // changelog 按行拆分，去掉空行
            val changes = info.changelog.split("\n").map { it.trim() }.filter { it.isNotBlank() }
            // changelog 为空时显示兜底文案。
            if (changes.isEmpty()) {
                Text(
                    text = "本次更新包含问题修复与稳定性提升。",
                    color = NcColors.textSecondary,
                    fontSize = NcText.sm,
                )
            } else {
                // The changelog is split on "\n" only. trim() also removes a trailing "\r", so
                // CRLF text still works: "修复A\r\n\r\n  优化B " gives ["修复A", "优化B"]. The 148dp cap
                // makes a long list scroll inside the dialog instead of pushing the buttons out of
                // view.
                LazyColumn(modifier = Modifier.heightIn(max = 148.dp)) {
                    items(changes) { s ->
                        Row(
                            modifier = Modifier.padding(vertical = 3.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(text = "·", color = NcColors.accentInk, fontSize = NcText.sm)
                            Spacer(Modifier.width(6.dp))
                            Text(text = s, color = NcColors.textSecondary, fontSize = NcText.sm)
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            // ── 主区：Downloading 进度态 / Downloaded / NeedPermission / Failed / Available CTA ──
            when {
                // The branches are checked in order, and else catches Available, the only
                // info-carrying state left once the other four are ruled out.
                state is UpdateState.Downloading -> {
                    // The lambda form of progress reads the value at draw time. percent is on a
                    // 0–100 scale, so 42 maps to 0.42f. Keying remember on state builds a new
                    // lambda for each new Downloading instance.
                    val progress = remember(state) { { state.percent / 100f } }
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp),
                        color = NcColors.accentInk,
                        trackColor = NcColors.bgSunken,
                    )
                    Spacer(Modifier.height(8.dp))
                    // 进度文字 + 下载速度
                    Row(verticalAlignment = Alignment.Top) {
                        // bytes and total both go through formatBytes, so a total of 0 or less
                        // shows as "—". Example: 37% of 5242880 bytes reads "37% · 1.9 MB / 5.0
                        // MB".
                        Text(
                            text = "${state.percent}% · ${formatBytes(state.bytes)} / ${formatBytes(state.total)}",
                            modifier = Modifier.weight(1f),
                            color = NcColors.textSecondary,
                            fontSize = NcText.xs,
                        )
                        Text(
                            text = formatSpeed(state.speedBps),
                            color = NcColors.textTertiary,
                            fontSize = NcText.xs,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // Both buttons take weight(1f), so they split the row equally after the 10dp
                    // gap. Cancelling is offered here even in a forced update.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        NcSecondaryButton(
                            text = "取消下载",
                            onClick = onCancel,
                            modifier = Modifier.weight(1f),
                        )
                        // 下载中主按钮禁用，防止重复点击。
                        NcPrimaryButton(
                            text = "下载中…",
                            onClick = { /* no-op */ },
                            modifier = Modifier.weight(1f),
                            enabled = false,
                        )
                    }
                }
                // A forced update shows a warning line and no "稍后再说" button, so the only way
                // forward is onInstall.
                state is UpdateState.Downloaded -> {
                    if (force) {
                        Text(text = "必须安装此版本才能继续使用。", color = NcColors.error, fontSize = NcText.xs)
                        Spacer(Modifier.height(10.dp))
                    }
                    NcPrimaryButton(text = "安装更新", onClick = onInstall, modifier = Modifier.fillMaxWidth(), minHeight = 48.dp)
                    if (!force) {
                        Spacer(Modifier.height(8.dp))
                        // This calls onDismiss directly rather than onDismissSafe, which is sound
                        // because the button exists only when force is false.
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("稍后再说", color = NcColors.textSecondary, fontSize = NcText.sm) }
                    }
                }
                // No close button is drawn in this state. In a non-forced update it can be left
                // only by back press or an outside tap, through onDismissSafe.
                state is UpdateState.NeedPermission -> {
                    Text(
                        text = "安装包已就绪。系统要求先允许「安装未知应用」，授权返回后点下方按钮继续。",
                        color = NcColors.textSecondary,
                        fontSize = NcText.xs,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Both actions stay available: the user can open the settings screen, or
                        // retry the install straight away with onInstall once permission is
                        // granted.
                        NcSecondaryButton(text = "去授权", onClick = onOpenPermission, modifier = Modifier.weight(1f))
                        NcPrimaryButton(text = "继续安装", onClick = onInstall, modifier = Modifier.weight(1f))
                    }
                }
                state is UpdateState.Failed -> {
                    // message is shown as is, so its wording comes from whoever builds the Failed
                    // state.
                    Text(text = state.message, color = NcColors.error, fontSize = NcText.sm)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // When force hides the close button, the retry button is the only weighted
                        // child and fills the row. Retry uses onDownload, the same callback as the
                        // first download.
                        if (!force) NcSecondaryButton(text = "关闭", onClick = onDismiss, modifier = Modifier.weight(1f))
                        NcPrimaryButton(text = "重试", onClick = onDownload, modifier = Modifier.weight(1f))
                    }
                }
                else -> {
                    // Available：立即更新
                    NcPrimaryButton(text = "立即更新", onClick = onDownload, modifier = Modifier.fillMaxWidth(), minHeight = 48.dp)
                    if (!force) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                            Text("稍后再说", color = NcColors.textSecondary, fontSize = NcText.sm)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 字节数友好显示：≥1GB→"%.1f GB"；≥1MB→"%.1f MB"；≥1KB→"%.0f KB"；否则 "B"；
 * ≤0→"—"。
 */
fun formatBytes(v: Long): String {
    // Any count of 0 or less, including an unknown size, gives "—". The when checks thresholds
    // from the largest down, so each value gets the largest unit it reaches. format uses the
    // default locale, so the decimal separator can differ by device.
    if (v <= 0L) return "—"
    return when {
        // Example: 1610612736 bytes is 1.5 GiB and prints "1.5 GB". Units are powers of 1024,
        // despite the decimal-style labels.
        v >= 1024L * 1024L * 1024L -> "%.1f GB".format(v / 1024.0 / 1024.0 / 1024.0)
        v >= 1024L * 1024L -> "%.1f MB".format(v / 1024.0 / 1024.0)
        // KB has no decimal place, so 1536 bytes (1.5) rounds half up to "2 KB". 1023 stays "1023
        // B" and 1024 becomes "1 KB".
        v >= 1024L -> "%.0f KB".format(v / 1024.0)
        else -> "${v} B"
    }
}

/**
 * 速率友好显示：≥1MB→"%.1f MB/s"；≥1KB→"%.0f KB/s"；否则 "B/s"；≤0→"—"。
 */
fun formatSpeed(bps: Long): String {
    // This follows the same rules as formatBytes but has no GB tier, so very high rates stay in
    // MB/s: 2147483648 B/s prints "2048.0 MB/s". A speed of zero, such as before the first sample,
    // shows "—".
    if (bps <= 0L) return "—"
    return when {
        // Example: 1572864 B/s divides to 1.5 and prints "1.5 MB/s". 1048575 falls to the KB
        // branch and prints "1024 KB/s".
        bps >= 1024L * 1024L -> "%.1f MB/s".format(bps / 1024.0 / 1024.0)
        bps >= 1024L -> "%.0f KB/s".format(bps / 1024.0)
        else -> "${bps} B/s"
    }
}
