/*
 * Draws the recording screen's waveform bars and a scrolling time ruler on a Compose canvas, and
 * offers thin helpers around Compose state. drawBarAt paints one vertically centered rounded bar,
 * skips bars outside 0..maxX, and can fade bars in across a horizontal band. TicksOverlay keeps
 * the current elapsed time at the horizontal center and moves the ruler 220 px per second, with
 * long ticks on whole seconds, short ticks on half seconds and mm:ss labels. The rest forward to
 * the shared formatters or read or write a single state value.
 */
package com.example.dymestyandroid.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.theme.overlayHeavy
import com.example.dymestyandroid.utils.DateTimeFormatter
import com.example.dymestyandroid.utils.DurationFormatter
import kotlin.math.ceil
import kotlin.math.floor

// Recording screen helpers: wave-bar drawing, tick-mark overlay,
// formatting helpers, and small state read and write helpers.

/** 单根条：在 x 处绘制圆角条，开启 fade 时在 fadeStart..fadeEnd 区间内渐显 */
private fun DrawScope.drawBarAt(
    x: Float,
    sample: Float,
    minHeight: Float,
    maxHeight: Float,
    barWidth: Float,
    cornerRadius: Float,
    centerY: Float,
    maxX: Float,
    color: Color,
    fadeStart: Float,
    fadeEnd: Float,
    fade: Boolean
) {
    // A bar is culled only when it lies wholly left of 0 or starts right of maxX, so bars that are
    // partly visible at either edge are still drawn.
    if (x + barWidth < 0f || x > maxX) return
    // Worked example: sample 0.5 with maxHeight 40 gives 20, while sample 0.01 gives 0.4 and is
    // raised to minHeight. Samples above 1 or below 0 are clamped first.
    val h = (sample.coerceIn(0f, 1f) * maxHeight).coerceAtLeast(minHeight)
    val top = centerY - h / 2f
    // With fadeStart 0 and fadeEnd 40, x = 10 gives alpha 0.25. If fadeEnd equals fadeStart the
    // ramp branch is never reached, so there is no division by zero.
    val alpha = when {
        !fade -> 1f
        x < fadeStart -> 0f
        x < fadeEnd -> ((x - fadeStart) / (fadeEnd - fadeStart)).coerceIn(0f, 1f)
        else -> 1f
    }
    // Bars that would be almost invisible are skipped rather than drawn.
    if (alpha <= 0.01f) return
    drawRoundRect(
        color = color.copy(alpha = alpha),
        topLeft = Offset(x, top),
        size = Size(barWidth, h),
        cornerRadius = CornerRadius(cornerRadius, cornerRadius)
    )
}

/**
 * 时间刻度叠加层：以 [elapsed] 为中心绘制整秒长刻度、半秒短刻度以及 mm:ss 标签。
 *
 * @param totalHeight 画布总高度，默认为 [RecordingLayout.tickBandHeight]
 * @param bandColor 行背景色，默认透明
 * @param lineColor 刻度线颜色
 */
@Composable
private fun TicksOverlay(
    elapsed: Float,
    modifier: Modifier = Modifier,
    totalHeight: Dp = RecordingLayout.tickBandHeight,
    bandColor: Color = Color.Transparent,
    lineColor: Color = overlayHeavy
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(totalHeight)
    ) {
        // Speed is in raw pixels per second, not dp, so the ruler's scroll rate on screen depends
        // on display density.
        val TICKS_SPEED = 220f
        val tickLen = 6.dp.toPx()           // 整点刻度长度
        val tickLenHalf = 3.dp.toPx()       // 半点刻度长度
        val tickLabelGap = 2.dp.toPx()
        val tickLabelTopPad = 2.dp.toPx()

        drawRect(color = bandColor, size = size)

        val centerX = size.width * 0.5f
        // viewHalf is the number of seconds visible on each side of center. Width 880 gives 440 /
        // 220 = 2 s, so elapsed 10.3 loops sec from 7 to 14.
        val viewHalf = centerX / TICKS_SPEED
        // 可见范围两端各多画一格
        val i0 = floor(elapsed - viewHalf).toInt() - 1
        val i1 = ceil(elapsed + viewHalf).toInt() + 1

        val nativePaint = Paint().apply {
            this.color = 0x99000000.toInt()
            textSize = 12.dp.toPx()
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        val fm = nativePaint.fontMetrics
        // Ascent is negative, so subtracting it places the top of the glyphs at tickLabelTopPad.
        val labelBaselineY = tickLabelTopPad - fm.ascent
        // 刻度线底端位于标签下方，不超出画布高度
        val tickYClamped = (tickLabelGap + labelBaselineY + tickLen).coerceAtMost(size.height)
        val minTextGap = 42.dp.toPx()
        // Starts far to the left so the first label always passes the gap test. Because text is
        // center-aligned, the gap is measured between label centers.
        var lastLabelRightX = -1000f

        for (sec in i0..i1) {
            // Worked example: sec 11 at elapsed 10.3 sits 0.7 × 220 = 154 px right of center.
            val x = centerX + (sec - elapsed) * TICKS_SPEED
            // Skipping here also skips this second's half tick, although the half tick's own range
            // check would allow it.
            if (x < -120f || x > size.width + 80f) continue

            drawLine(
                color = lineColor,
                start = Offset(x, tickYClamped),
                end = Offset(x, tickYClamped - tickLen),
                strokeWidth = 1f
            )

            // Labels are drawn only for non-negative seconds and kept at least 8 px from the left
            // edge and 16 px from the right edge.
            if (sec >= 0 && x >= 8f && x <= size.width - 16f) {
                if (x - lastLabelRightX >= minTextGap) {
                    // Worked example: sec 75 becomes "01:15". Minutes do not wrap, so sec 3600
                    // becomes "60:00".
                    val mm = sec / 60
                    val ss = sec % 60
                    val label = String.format("%02d:%02d", mm, ss)
                    drawContext.canvas.nativeCanvas.drawText(
                        label,
                        x.toFloat(),
                        labelBaselineY,
                        nativePaint
                    )
                    lastLabelRightX = x
                }
            }

            // 中间半刻度（时间轴次级）
            val xMid = centerX + (sec + 0.5f - elapsed) * TICKS_SPEED
            // The half tick sits midway to the next second and uses the same off-screen margins as
            // the whole-second ticks.
            if (xMid in -120f..(size.width + 80f)) {
                drawLine(
                    color = lineColor,
                    start = Offset(xMid, tickYClamped),
                    end = Offset(xMid, tickYClamped - tickLenHalf),
                    strokeWidth = 1f
                )
            }
        }
    }
}

/**
 * Kept only to delegate to DurationFormatter, as the ReplaceWith hint points callers there.
 */
@Deprecated("使用 DurationFormatter.formatElapsed() 替代", ReplaceWith("DurationFormatter.formatElapsed(sec)"))
private fun formatElapsed(sec: Int): String = DurationFormatter.formatElapsed(sec)

@Deprecated("使用 DateTimeFormatter.formatDateTimeCompact() 替代", ReplaceWith("DateTimeFormatter.formatDateTimeCompact(ts)"))
fun formatDateTimeCompact(ts: Long?): String = DateTimeFormatter.formatDateTimeCompact(ts)
/**
 * Passing null clears the stored value.
 */
fun setLongState(s: MutableState<Long?>, v: Long?) {
    s.value = v
}

// ---------- 状态读写辅助函数 ----------
fun setFloatState(s: MutableFloatState, v: Float) { s.floatValue = v }
fun setBooleanState(s: MutableState<Boolean?>, v: Boolean?) { s.value = v }

fun setIntState(s: MutableIntState, v: Int) { s.intValue = v }

fun setStringState(s: MutableState<String>, v: String) { s.value = v }
/**
 * setStringState2 through setStringState4 assign exactly like setStringState.
 */
fun setStringState2(s: MutableState<String>, v: String) { s.value = v }
fun setStringState3(s: MutableState<String>, v: String) { s.value = v }
fun setLongState2(s: MutableState<Long?>, v: Long?) { s.value = v }
fun setStringState4(s: MutableState<String>, v: String) { s.value = v }
fun setRecordStartPhaseState(s: MutableState<RecordStartPhase>, v: RecordStartPhase) { s.value = v }

private fun setRecordingListState(s: MutableState<List<RecordingEntity>>, v: List<RecordingEntity>) { s.value = v }
private fun setIntState2(s: MutableIntState, v: Int) { s.intValue = v }
private fun setLongSetState(s: MutableState<Set<Long>>, v: Set<Long>) { s.value = v }
private fun setLongListState(s: MutableState<List<Long>>, v: List<Long>) { s.value = v }
// 读取 State 值
private fun readEnvLongOrNull(s: State<Long?>): Long? { return s.value }
private fun readEnvLong(s: State<Long>): Long { return s.value }
private fun readEnvFloat(s: State<Float>): Float { return s.value }
private fun readEnvLong2(s: State<Long>): Long { return s.value }
private fun readLongState(s: State<Long>): Long { return s.value }
private fun readDownloadTasks(s: State<List<DownloadTaskInfo>>): List<DownloadTaskInfo> { return s.value }
