/*
 * Renders the body of the settings card inside a Compose column: a notification switch, a
 * read-only status line for the push channel, a row that clears the cache and a row that checks
 * for updates. The class holds the app state, a coroutine scope, a context, the preferences and
 * the notify flag, all supplied by its caller. The switch and the cache row launch their slower
 * work on that scope, so each click handler returns at once.
 */
package com.velvivio.app.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velvivio.app.UserAppState
import com.velvivio.core.push.PushCenter
import com.velvivio.core.ui.NcCell
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcDivider
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.toast
import com.velvivio.core.update.UpdateEntryRow
import com.velvivio.core.update.UpdateManager
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 设置页 NcCard 内容：通知开关、实时通道状态、清理缓存、检查更新
class SettingsCardContent(
    private val state: UserAppState,
    private val scope: CoroutineScope,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val notify: MutableState<Boolean>,
) {
    /**
     * This is an extension operator on ColumnScope, so a caller inside a Column can call the
     * instance directly as content(), and these rows stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = NcSpace.xxl, vertical = NcSpace.lg),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "接收消息通知",
                        modifier = Modifier.weight(1f),
                        color = NcColors.ink,
                        fontSize = NcText.base,
                    )
                    // The new value is applied to the UI flag, to PushCenter and to the "notify"
                    // preference before the coroutine starts, so the switch changes at once,
                    // without waiting for the call below.
                    Switch(
                        checked = notify.value,
                        onCheckedChange = { checked ->
                            notify.value = checked
                            PushCenter.setNotificationsEnabled(checked)
                            prefs.edit().putBoolean("notify", checked).apply()
                            scope.launch {
                                // This call receives notify and prefs as well as the checked
                                // value, so it can update those same two stores after it has run.
                                updateNotifyPreference(state, checked, prefs, context, notify)
                            }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = NcColors.onPrimary,
                            checkedTrackColor = NcColors.primary,
                        ),
                    )
                }

                NcDivider()

                // 实时通道状态（只读展示）
                NcCell(
                    title = "实时提醒通道",
                    sub = when {
                        // The login check comes first, so a logged-out user sees this text even
                        // when PushCenter reports that it is connected.
                        !state.loggedIn -> "登录后自动连接"
                        PushCenter.connected -> "已连接（消息秒级到达）"
                        else -> "轮询兜底（约 45 秒）"
                    },
                    showArrow = false,
                )

                NcDivider()
                // 清理缓存：按清理前后 cacheDir 大小之差提示释放量
                NcCell(
                    title = "清理缓存",
                    sub = "安装包 / 图片 / 临时文件",
                    onClick = {
                        scope.launch {
                            // The size is measured before any deletion so that the difference can
                            // be reported. The Coil memory cache is not on disk, so clearing it
                            // does not change this number.
                            val before = dirSize(context.cacheDir)
                            // 清图片（Coil 的内存与磁盘缓存）
                            runCatching {
                                // Each clearing step has its own runCatching, so a failure in one
                                // step does not skip the steps after it.
                                coil.Coil.imageLoader(context).memoryCache?.clear()
                                coil.Coil.imageLoader(context).diskCache?.clear()
                            }
                            // 清 apk 下载 / upload 临时目录
                            runCatching { java.io.File(context.cacheDir, "apk").deleteRecursively() }
                            runCatching { java.io.File(context.cacheDir, "upload").deleteRecursively() }
                            // The size is measured again after both folders are deleted, and the
                            // amount freed is the drop from the first measurement.
                            val after = dirSize(context.cacheDir)
                            // This is clamped at 0 in case the cache grew meanwhile. Integer MB:
                            // 3.5 MiB freed shows "3 MB"; under 1 MB it shows in kB or B.
                            val freed = (before - after).coerceAtLeast(0)
                            // When nothing was freed, or the cache grew in the meantime, freed is
                            // 0 and the "no cache to clean" message is shown. Exactly 1048576
                            // bytes shows "1 MB".
                            toast(
                                context,
                                if (freed >= 1024 * 1024) "已清理 ${freed / 1024 / 1024} MB"
                                else if (freed > 0) "已清理 ${android.text.format.Formatter.formatShortFileSize(context, freed)}"
                                else "暂无可清理的缓存",
                            )
                        }
                    },
                )

                // The update row calls UpdateManager.init before each check and shows whatever
                // UpdateManager.state holds.
                NcDivider()
                // 检查更新
                UpdateEntryRow(
                    currentVersion = "v1.0.15（16）",
                    state = UpdateManager.state,
                    onCheck = {
                        UpdateManager.init(context)
                        UpdateManager.check(context, "user", 16, false)
                    },
                )
    }
}
