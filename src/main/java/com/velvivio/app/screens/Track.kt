/*
 * Shows where one order's shipment is, one arbitrary point and a fixed demo, each drawn with
 * TrackSketch and with buttons that hand coordinates to an installed map app through openInMapApp.
 * TrackScreen keeps Compose state for the fetched TrackInfo, the phone's position, driver report
 * points, a loading flag and an error text. A LaunchedEffect fills that state, and the body then
 * shows loading, error, empty or content, in that order. trackScreenLoad owns the loading, error
 * and result changes for the order fetch. PointMapScreen and DemoTrackScreen keep no state and
 * fetch nothing from the repository.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.app.data.TrackInfo
import com.velvivio.core.geo.Geo
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.geo.locateOnce
import com.velvivio.core.geo.openInMapApp
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcStatusTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.openDial
import com.velvivio.core.ui.toast
import com.velvivio.core.ui.map.TrackSketch
import kotlinx.coroutines.launch

/** 运输状态 / 位置 */
@Composable
fun TrackScreen(orderId: Long) {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Track, loading and error are held as MutableState objects and not only as delegates, because
    // the load function writes through the holders. Loading starts true, so the first frame shows
    // the spinner before the effect runs.
    val trackState = remember { mutableStateOf<TrackInfo?>(null) }; val track by trackState
    // Null means the position is unknown or was refused. That hides the "装车地距你" row and shows the
    // "我的位置" fallback row.
    var me by remember { mutableStateOf<GeoPoint?>(null) }
    // Stays empty for every role except DRIVER, and also after a failed fetch.
    var tracks by remember { mutableStateOf<List<GeoPoint>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }; val loading by loadingState
    val errorState = remember { mutableStateOf("") }; val error by errorState

    suspend fun load() = runTrackScreenLoad(loadingState, errorState, state, orderId, trackState)

    // Keyed on orderId, so a new id cancels the running block and starts it again. The steps run
    // one after another: the phone position is only requested once the order fetch has finished,
    // whether it succeeded or failed.
    LaunchedEffect(orderId) {
        load()
        // 拿一次手机本地坐标（用于显示“装车地距你”）
        me = runCatching { locateOnce(ctx) }.getOrNull()
        // 司机视角：后端 tracks 上报点
        if (state.role.equals("DRIVER", ignoreCase = true)) {
            // Any exception here becomes an empty list, and the sketch then shows only the start,
            // end and driver points.
            tracks = runCatching { state.repo.locationTracks(orderId) }.getOrDefault(emptyList())
        }
    }

    val isDriver = state.role.equals("DRIVER", ignoreCase = true)

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("运输位置", onBack = { state.pop() })

        // Branch order matters. While loading, any old error or track is ignored. An error wins
        // over a missing track. A null track after a clean load shows the empty state.
        when {
            loading -> NcLoading()
            // Retry reruns only the order fetch. The phone position and the driver points keep the
            // values from the first effect.
            error.isNotBlank() -> NcErrorState(error) { scope.launch { load() } }
            track == null -> NcEmpty("暂无位置信息")
            else -> {
                // A delegated val can't be smart-cast, so the checked value is read once with !!
                // and used as t below.
                val t = track!!
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(NcSpace.page),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 状态 + 进度
                    NcCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Falls back to the raw status code when the display name is blank.
                            Text(t.statusName.ifBlank { t.status }, Modifier.weight(1f),
                                color = NcColors.ink, fontSize = NcText.base, fontWeight = FontWeight.Medium)
                            NcStatusTag(t.status)
                        }
                        // The bar shows only strictly between the ends. For example, 50 draws a
                        // 0.5f bar with the text "50%", while 0 or 100 hides both the bar and the
                        // text.
                        if (t.progress in 1..99) {
                            Spacer(Modifier.height(8.dp))
                            LinearProgressIndicator(
                                progress = { t.progress / 100f },
                                modifier = Modifier.fillMaxWidth().height(6.dp),
                                color = NcColors.accentInk, trackColor = NcColors.bgSunken,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text("行程进度 ${t.progress}%", color = NcColors.textTertiary, fontSize = NcText.xs)
                        }
                        Spacer(Modifier.height(10.dp))
                        // 纯画布路线示意
                        TrackSketch(startPoint = t.from, endPoint = t.to, currentPoint = t.driver, trackPoints = tracks, height = 220.dp)
                        Spacer(Modifier.height(6.dp))
                        // Two or more report points switch the hint to a count of drawn points.
                        // One or zero points keep the generic note.
                        Text(
                            if (tracks.size >= 2) "已绘制本单 ${tracks.size} 个上报点；真实道路请点下方「在地图中打开」。"
                            else "示意图仅表示起终点与司机位置关系；查看真实道路请点下方「在地图中打开」。",
                            color = NcColors.textTertiary, fontSize = NcText.xs,
                        )
                    }

                    // 路线与位置
                    NcCard {
                        Text("路线与位置", style = NcTextStyle.h2)
                        Spacer(Modifier.height(8.dp))
                        NcInfoRow("装车地", t.fromAddress)
                        NcInfoRow("卸车地", t.toAddress)
                        // The distance is 0.0 when either end is missing, and that hides the row.
                        // Two identical points also give 0 and hide it.
                        val routeKm = if (t.from != null && t.to != null) Geo.distanceKm(t.from, t.to) else 0.0
                        if (routeKm > 0) NcInfoRow("直线距离", "%.1f 公里".format(routeKm))
                        val myKm = if (t.from != null && me != null) Geo.distanceKm(me!!, t.from) else 0.0
                        // Under one kilometre the value is shown in metres. For example, 0.35 km
                        // prints "350 米" and 2.46 km prints "2.5 公里".
                        if (myKm > 0) NcInfoRow("装车地距你", if (myKm < 1) "%.0f 米".format(myKm * 1000) else "%.1f 公里".format(myKm))
                        // This row has no greater-than-zero check, so it appears even when the
                        // driver is at the unloading point.
                        if (t.driver != null && t.to != null) {
                            val dKm = Geo.distanceKm(t.driver, t.to)
                            NcInfoRow("司机距卸车地", "%.1f 公里".format(dKm))
                        }
                        if (t.driver == null) NcInfoRow("司机位置", "司机尚未上报位置（需开启位置上报）")
                        if (me == null) NcInfoRow("我的位置", "未授权定位或暂时取不到")
                    }
                    NcCard(content = ComposableSingletonsTrackKt.trackDiagramHint)

                    // 司机信息（非司机视角）
                    if (!isDriver && (t.driverName.isNotBlank() || t.driverPhone.isNotBlank())) {
                        NcCard {
                            Text("承运司机", style = NcTextStyle.h2); Spacer(Modifier.height(6.dp))
                            NcInfoRow("姓名", t.driverName); NcInfoRow("电话", t.driverPhone)
                        }
                    }
                }

                // 导航 + 联系（底部固定）
                Column(
                    Modifier.fillMaxWidth().background(NcColors.bgCard)
                        .navigationBarsPadding().padding(NcSpace.page),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The map button targets the driver's last position when there is one,
                    // otherwise the loading point. When both are null, the toast shows and
                    // openInMapApp is not called.
                    val targetPt = t.driver ?: t.from
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NcPrimaryButton("在地图中打开", {
                            // A false return from openInMapApp leads to the same toast as a
                            // missing point.
                            if (targetPt == null || !openInMapApp(ctx, targetPt, "运输位置")) {
                                toast(ctx, "本机未安装地图应用，或该单缺少坐标")
                            }
                        }, modifier = Modifier.weight(1f), height = 46.dp)
                        NcSecondaryButton("导航到卸车地", {
                            // The fourth argument true matches the named navigate = true in
                            // PointMapScreen, so this opens navigation rather than a plain map
                            // view.
                            if (t.to == null || !openInMapApp(ctx, t.to, "卸车地", true)) {
                                toast(ctx, "该单缺少数值坐标，无法导航")
                            }
                        }, modifier = Modifier.weight(1f), height = 46.dp)
                    }
                    // The button appears only when driverPhone is non-blank. Its label and the
                    // number it dials are chosen by role.
                    if (t.driverPhone.isNotBlank()) {
                        // Others dial the driver; the driver dials the consignee.
                        NcSecondaryButton(if (!isDriver) "拨打司机电话" else "拨打收货人", {
                            val phone = if (isDriver) t.toPhone else t.driverPhone
                            // If the chosen number is blank, only a toast appears and no dialer is
                            // opened.
                            if (phone.isBlank()) toast(ctx, "缺少电话号码") else openDial(ctx, phone)
                        }, modifier = Modifier.fillMaxWidth(), height = 42.dp)
                    }
                }
            }
        }
    }
}

/**
 * Clears the error before fetching, so a retry does not keep the old message. Any Throwable
 * becomes the error text, with a fallback when its message is null, and track keeps its previous
 * value on failure. Loading is set back to false on both paths.
 */
internal suspend fun trackScreenLoad(loading: MutableState<Boolean>, error: MutableState<String>, state: UserAppState, orderId: Long, track: MutableState<TrackInfo?>) {
    loading.value = true; error.value = ""
    try { track.value = state.repo.orderTrack(orderId) }
    catch (e: Throwable) { error.value = e.message ?: "位置加载失败" }
    loading.value = false
}

/** 任意点位置，纯画布示意 + 地图打开 */
@Composable
fun PointMapScreen(title: String, point: GeoPoint, label: String) {
    // Draws only the given point and offers open and navigate actions for it, each with its own
    // failure toast.
    val state = LocalApp.current
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar(title, onBack = { state.pop() })
        Column(Modifier.padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NcCard {
                TrackSketch(startPoint = point, height = 220.dp)
                Spacer(Modifier.height(8.dp))
                Text(label, color = NcColors.ink, fontSize = NcText.base)
                Text("坐标 ${point.text()}", color = NcColors.textTertiary, fontSize = NcText.xs)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NcPrimaryButton("在地图中打开", {
                        // Shows a toast when openInMapApp returns false.
                        if (!openInMapApp(ctx, point, label)) toast(ctx, "本机未安装地图应用")
                    }, modifier = Modifier.weight(1f), height = 44.dp)
                    NcSecondaryButton("导航", {
                        // The same call with navigate = true; its failure gets a separate toast.
                        if (!openInMapApp(ctx, point, label, navigate = true)) {
                            toast(ctx, "导航不可用")
                        }
                    }, modifier = Modifier.weight(1f), height = 44.dp)
                }
            }
            NcCard(content = ComposableSingletonsTrackKt.mapHint)
            NcCard {
                Text("如何查看真实道路", style = NcTextStyle.h2)
                Spacer(Modifier.height(6.dp))
                Text(
                    "默认不使用在线地图 SDK：抄车点位填写经纬度后，可在本机地图上打开或导航。",
                    color = NcColors.textSecondary, fontSize = NcText.sm)
            }
        }
    }
}

/** 演示示意图：不触网 */
@Composable
fun DemoTrackScreen() {
    // All three points are constants, so the screen needs no repository or location call.
    val state = LocalApp.current
    val from = GeoPoint(30.5728, 104.0668)
    val to = GeoPoint(30.6586, 104.0648)
    val driver = GeoPoint(30.6102, 104.0701)
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("轨迹示意图 · 示例", onBack = { state.pop() })
        Column(Modifier.padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NcCard {
                TrackSketch(startPoint = from, endPoint = to, currentPoint = driver, height = 240.dp)
                Spacer(Modifier.height(8.dp))
                NcInfoRow("装车地", "四川省 成都市 示例装车点")
                NcInfoRow("卸车地", "四川省 成都市 示例卸车点")
                // Recomputed from the constant driver and unloading points on each composition.
                NcInfoRow("司机距卸车地", "%.1f 公里".format(Geo.distanceKm(driver, to)))
            }
            NcCard {
                Text("说明", style = NcTextStyle.h2)
                Spacer(Modifier.height(6.dp))
                Text("本屏用经纬度示例在画布上画出起终点与司机位置示意，不使用在线地图 SDK。装车地与卸车地 / 司机无关，不会指向错误位置。", color = NcColors.textSecondary, fontSize = NcText.sm)
            }
        }
    }
}
