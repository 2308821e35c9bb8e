/*
 * Draws an offline trip sketch on a Compose Canvas and formats point-to-point distances. Valid
 * points are gathered into a bounding box whose longitude span is shrunk by the cosine of the
 * middle latitude. They are then projected into the canvas with one uniform scale, so the shape
 * keeps its proportions. Drawing order matters because later strokes paint over earlier ones:
 * grid, then the track polyline or dashed start–end guide, then markers, scale bar and disclaimer
 * label. distanceText turns Geo.distanceKm into a metre or kilometre string.
 */
package com.velvivio.core.ui.map

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvivio.core.geo.Geo
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * 轨迹示意图。**注意：这是"示意图"，不是真地图** — 不加载任何瓦片、
 * 不联网；经度按纬度余弦校正后，把装车点 / 卸货点 / 当前位置 / 轨迹点
 * 画在一块网格上，并绘制比例尺 + 标注"轨迹示意图 · 非实景地图"，避免误导。
 */
@Composable
fun TrackSketch(
    modifier: Modifier = Modifier,
    startPoint: GeoPoint? = null,   // S — 装车点
    endPoint: GeoPoint? = null,     // E — 卸货点
    currentPoint: GeoPoint? = null, // C — 当前位置
    trackPoints: List<GeoPoint> = emptyList(),
    height: Dp = 240.dp,
) {
    // Invalid points are dropped here and again before each projection, so they never widen the
    // box or reach project.
    val definedAll = listOfNotNull(startPoint, endPoint, currentPoint).filter { it.valid } +
        trackPoints.filter { it.valid }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(NcColors.bgSunken, RoundedCornerShape(NcRadius.lg)),
    ) {
        // Box is inline, so the return below leaves TrackSketch itself once the grid-only Canvas
        // is emitted.
        if (definedAll.isEmpty()) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height),
            ) { drawGrid(size.width, size.height) }
            return
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(height),
        ) {
            val w = size.width
            val h = size.height
            // Horizontal margin only; the vertical margin is the 30f used in the scale formula.
            val pad = 34f

            drawGrid(w, h)

            // 包围盒（经度按纬度的余弦校正，避免东西向被压扁）
            val minLat = definedAll.minOf { it.lat }
            val maxLat = definedAll.maxOf { it.lat }
            val minLng = definedAll.minOf { it.lng }
            val maxLng = definedAll.maxOf { it.lng }
            // Clamping to at least 0.2 keeps east–west spans from shrinking more than fivefold
            // near the poles; at a mid latitude of 60° the factor is 0.5, so 0.02° of longitude
            // counts as 0.01.
            val cosLat = cos(Math.toRadians((minLat + maxLat) / 2)).coerceIn(0.2, 1.0)
            // The floors avoid dividing by zero when all points share a latitude or longitude, for
            // example a single point, which then lands centred.
            val latSpan = max(0.0001, maxLat - minLat)
            val lngSpan = max(0.0001, (maxLng - minLng) * cosLat)

            // The smaller ratio wins so both axes fit. Example: w=1000, h=600, lngSpan=0.02,
            // latSpan=0.01 gives min(46600, 54000)=46600, so mapW=932, mapH=466, offX=34, offY=67.
            val scale = min((w - 2 * pad) / lngSpan.toFloat(), (h - 2 * 30f) / latSpan.toFloat())
            val mapW = (lngSpan * scale).toFloat()
            val mapH = (latSpan * scale).toFloat()
            val offX = (w - mapW) / 2f
            val offY = (h - mapH) / 2f

            fun project(point: GeoPoint): Offset {
                val x = offX + ((point.lng - minLng) * cosLat * scale).toFloat()
                // Latitude grows north but canvas y grows downward, so maxLat maps to offY and
                // minLat to offY+mapH.
                val y = offY + mapH - ((point.lat - minLat) * scale).toFloat()
                return Offset(x, y)
            }

            // 轨迹折线
            val track = trackPoints.filter { it.valid }.map { project(it) }
            // A path needs at least two points; a single track point draws nothing.
            if (track.size >= 2) {
                val path = Path().apply {
                    moveTo(track.first().x, track.first().y)
                    track.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(
                    path = path,
                    color = NcColors.accentInk.copy(alpha = 0.75f),
                    style = Stroke(width = 3.5f, cap = StrokeCap.Round),
                )
            }

            // S↔E 连线（虚线）
            val s = startPoint?.takeIf { it.valid }?.let { project(it) }
            val e = endPoint?.takeIf { it.valid }?.let { project(it) }
            val c = currentPoint?.takeIf { it.valid }?.let { project(it) }
            // The dashed S–E guide appears only when there is no track line of at least two
            // points.
            if (s != null && e != null && track.size < 2) {
                drawLine(
                    color = NcColors.textDisabled.copy(alpha = 0.9f),
                    start = s, end = e,
                    strokeWidth = 2f,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f),
                )
            }

            // Serves as the template that each marker copies, so its colour and alignment are
            // never changed in place.
            val labelPaint = Paint().apply {
                isAntiAlias = true
                textSize = 24f
                textAlign = Paint.Align.CENTER
                color = NcColors.ink.toArgb()
            }
            val tagPaint = Paint().apply {
                isAntiAlias = true
                textSize = 20f
                color = NcColors.textTertiary.toArgb()
            }

            // 标记点：白圈 + 色点 + 文字
            fun drawMarker(center: Offset, color: Color, letter: String) {
                drawCircle(Color.White, 14f, center)
                drawCircle(color, 9f, center)
                if (letter.isNotBlank()) {
                    val markerPaint = Paint(labelPaint).apply {
                        this.color = color.toArgb()
                        textSize = 22f
                        textAlign = Paint.Align.LEFT
                    }
                    // Text goes 18px right of the dot unless it would come within 4px of the right
                    // edge; then it flips to the left side.
                    val tx = if (center.x + 18 + markerPaint.measureText(letter) < w - 4f) center.x + 18 else center.x - 18 - markerPaint.measureText(letter)
                    drawContext.canvas.nativeCanvas.drawText(letter, tx, center.y + 8f, markerPaint)
                }
            }

            s?.let { drawMarker(it, NcColors.accentInk, "装") }
            e?.let { drawMarker(it, NcColors.ink, "卸") }
            // The current position is drawn last, so its halo and white core sit above the start
            // and end markers when they overlap.
            c?.let {
                // 当前位置
                // A blank letter draws the rings only, with no text.
                drawMarker(it, NcColors.accentInk, "")
                drawCircle(NcColors.primary.copy(alpha = 0.25f), 22f, it)
                drawCircle(NcColors.primary, 11f, it)
                drawCircle(Color.White, 4f, it)
            }

            // 比例尺
            val metersPerPx = (111_320.0 / scale)
            val niceSteps = listOf(50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000)
            // Takes the first step whose bar would be 40–130px long: at 2.39 m/px, 50 m is 21px
            // and is rejected, while 100 m is 42px and is chosen. If no step fits, 1000 m is used
            // at whatever length results.
            val stepMeters = niceSteps.firstOrNull { it / metersPerPx in 40.0..130.0 } ?: 1000
            val stepPx = (stepMeters / metersPerPx).toFloat()
            val sx = 16f
            val sy = h - 16f
            drawLine(NcColors.textTertiary, Offset(sx, sy), Offset(sx + stepPx, sy), strokeWidth = 3f)
            drawLine(NcColors.textTertiary, Offset(sx, sy - 5f), Offset(sx, sy + 3f), strokeWidth = 2f)
            drawLine(NcColors.textTertiary, Offset(sx + stepPx, sy - 5f), Offset(sx + stepPx, sy + 3f), strokeWidth = 2f)
            // Integer division, so 2000 becomes "2 km"; every listed step of 1000 or more is a
            // whole multiple.
            val stepLabel = if (stepMeters >= 1000) "${stepMeters / 1000} km" else "$stepMeters m"
            drawContext.canvas.nativeCanvas.drawText(stepLabel, sx + stepPx + 8f, sy + 6f, tagPaint)

            // 标注：示意图
            drawContext.canvas.nativeCanvas.drawText(
                "轨迹示意图 · 非实景地图",
                w - 12f, 22f,
                Paint(tagPaint).apply { textAlign = Paint.Align.RIGHT; alpha = 170 },
            )
        }
    }
}

/**
 * Places interior grid lines at sixths of the width and fifths of the height; the frame is inset
 * half a pixel so its 1px stroke stays inside the canvas.
 */
private fun DrawScope.drawGrid(w: Float, h: Float) {
    val step = w / 6f
    var x = step
    while (x < w) {
        drawLine(NcColors.borderLight, Offset(x, 0f), Offset(x, h), strokeWidth = 1f)
        x += step
    }
    val stepY = h / 5f
    var y = stepY
    while (y < h) {
        drawLine(NcColors.borderLight, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
        y += stepY
    }
    drawRect(
        color = NcColors.borderLight,
        topLeft = Offset(0.5f, 0.5f),
        size = androidx.compose.ui.geometry.Size(w - 1f, h - 1f),
        style = Stroke(width = 1f),
    )
}

/** 两点距离文案：复用 Geo.distanceKm。 */
fun distanceText(from: GeoPoint?, to: GeoPoint?): String {
    // A missing or invalid end yields a dash, not a distance.
    if (from == null || to == null || !from.valid || !to.valid) return "—"
    val km = Geo.distanceKm(from, to)
    // Under 1 km shows whole metres (0.4567 km gives "457 米"), under 100 km one decimal (12.34
    // gives "12.3 公里"), else whole kilometres.
    return when {
        km < 1.0 -> "%.0f 米".format(km * 1000)
        km < 100.0 -> "%.1f 公里".format(km)
        else -> "%.0f 公里".format(km)
    }
}

private fun Double.between(a: Double, b: Double) = this in a..b
