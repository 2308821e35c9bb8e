/*
 * Shows a card that tracks location reporting and lets the user switch it on or off. The text
 * shows how long ago the last upload happened and how many points are still queued, and both
 * values are reread every 20 seconds. The switch and the permission callback follow the same steps
 * to turn reporting on: start LocationReportService, set running, and save the "loc_report" flag.
 * If location permission is missing, turning the switch on asks for permission first, and the
 * result is handled in the callback.
 */
package com.velvivio.app.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.core.content.ContextCompat
import com.velvivio.core.location.LocationReportService
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText
import kotlinx.coroutines.delay

// Location report card: reads the last upload time and queued count,
// refreshes them periodically, and draws a switch that starts or stops
// location reporting.
@Composable
fun LocationReportCard() {
    val ctx = LocalContext.current
    // Mode 0 is Context.MODE_PRIVATE. The "loc_report" flag is written here every time reporting
    // is turned on or off.
    val prefs = remember { ctx.getSharedPreferences("velvivio_user_settings", 0) }

    // 是否已授予定位权限（精确或大致）
    fun hasPermission(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // This is read from LocationReportService.running only the first time the card is composed.
    // After that it changes only through this card's switch and permission callback.
    var running by remember { mutableStateOf(LocationReportService.running) }
    // 触发 lastPost / queued 重读
    var tick by remember { mutableStateOf(0) }
    // Runs once while the card stays on screen. It increases tick every 20 seconds and is
    // cancelled when the card leaves the composition.
    LaunchedEffect(Unit) {
        while (true) { delay(20_000); tick++ }
    }
    // The remember(tick) key means the last upload time and queued count are reread only when tick
    // changes, not on every recomposition.
    val last = remember(tick) { LocationReportService.lastPostAt(ctx) }
    val queued = remember(tick) { LocationReportService.queuedCount(ctx) }
    // A value of zero or less means nothing has been uploaded yet. If the last upload was 150,000
    // ms ago, 150000 / 60000 gives 2, so the text reads "2 分钟前上报". At one hour or more, the text
    // becomes a short date.
    val lastText = when {
        last <= 0L -> "尚未上报"
        System.currentTimeMillis() - last < 60_000 -> "刚刚上报"
        System.currentTimeMillis() - last < 60 * 60_000 ->
            "${(System.currentTimeMillis() - last) / 60_000} 分钟前上报"
        else -> Fmt.shortDate(last)
    }
    // The request also asks for POST_NOTIFICATIONS, but only the fine and coarse location results
    // decide whether reporting starts.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val ok = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Also checks the live permission state, so reporting starts only if location access is
        // really granted.
        if (ok && hasPermission(ctx)) {
            LocationReportService.start(ctx)
            running = true
            prefs.edit().putBoolean("loc_report", true).apply()
        } else {
            // 权限被拒 → 不打开，回滚 toggle
            running = false
        }
    }
    NcCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("运输位置上报", color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                // When reporting is off, a fixed hint is shown. When it is on, the text shows the
                // last upload time and adds the queued count only if it is above zero.
                val sub = when {
                    !running -> "开启后货主可实时查看运输轨迹"
                    queued > 0 -> "上报中 · $lastText · 待补发 $queued 个点"
                    else -> "上报中 · $lastText"
                }
                Text(sub, color = if (running) NcColors.accentInk else NcColors.textTertiary, fontSize = NcText.xs)
            }
            Switch(
                checked = running,
                onCheckedChange = { wantOn ->
                    if (!wantOn) {
                        // Turning the switch off needs no permission, so it always stops the
                        // service and saves false.
                        LocationReportService.stop(ctx)
                        running = false
                        prefs.edit().putBoolean("loc_report", false).apply()
                    } else if (hasPermission(ctx)) {
                        LocationReportService.start(ctx)
                        running = true
                        prefs.edit().putBoolean("loc_report", true).apply()
                    } else {
                        // 还没权限：先请求权限，结果在回调里处理
                        permLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.POST_NOTIFICATIONS
                            )
                        )
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = NcColors.onPrimary,
                    checkedTrackColor = NcColors.primary,
                    uncheckedThumbColor = NcColors.textDisabled,
                    uncheckedTrackColor = NcColors.bgSunken
                )
            )
        }
    }
}
