/*
 * Turns a live dB reading into a scrolling history of waveform samples and draws it as bars around
 * a vertical centre line. rememberEnv runs a coroutine while recording is active and unpaused.
 * Each tick it smooths the reading, adds texture and stamps the sample with an elapsed time that
 * never goes backwards, keeping at most 200 samples. IOSWaveBars reads that list and draws the
 * newest samples leftwards from the centre, then empty bars on the right, then the gradient line.
 * Stopping replaces the history with a flat 60-sample template, while pausing or freezing leaves
 * it untouched.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.accentBlueLighter
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Random
import kotlin.math.min

/**
 * Returns the same observable list on every recomposition; the coroutine changes it in place, so
 * anything drawing it recomposes as samples arrive.
 */
@Composable
private fun rememberEnv(
    isRecording: Boolean,
    isPaused: Boolean,
    /** When true, sampling stops and the current history is kept as it is. */
    freezeUi: Boolean = false,
    dbNow: Float,
    startedAt: Long?,
    accumulatedMs: Long,
    segmentT0Er: Long
): List<WaveSample> {
    val waveform = remember { mutableStateListOf<WaveSample>() }
    // Wrapping these inputs in updated state lets the running loop read their newest values
    // without restarting the effect; only the keys on the LaunchedEffect restart it.
    val dbNowState = rememberUpdatedState(dbNow)
    val startedAtState = rememberUpdatedState(startedAt)
    val accumulatedMsState = rememberUpdatedState(accumulatedMs)
    val segmentT0State = rememberUpdatedState(segmentT0Er)
    val rng = remember { Random() }
    val density = LocalDensity.current
    // Example: a bar step of 8.8 px gives 8.8 / 880 * 1000 = 10 ms per sample; the result is
    // clamped to 8..120 ms.
    val sampleIntervalMs =
        remember(density) {
            val stepPx = with(density) { (RecordingLayout.barWidth + RecordingLayout.barGap).toPx() }
            // One bar step per sample at a scroll speed of 880 px per second.
            (stepPx / 880f * 1000f)
                .toLong()
                .coerceIn(8L, 120L)
        }
    // Flat template shown whenever recording is stopped.
    val staticTemplate = remember { List(60) { WaveSample(0f, 0f) } }

    /** Maps a live dB reading (-45..0) to an envelope level between 0.02 and 1. */
    fun normFromDb(db: Float): Float {
        // Worked values: -45 dB maps to 0.02 and 0 dB maps to 1. At -22.5 dB, normalized is 0.5,
        // curved is 1 - 0.25 = 0.75, and the result is 0.98 * 0.75 + 0.02 = 0.755, so mid levels
        // are lifted.
        val normalized = (db.coerceIn(-45f, 0f) + 45f) / 45f
        val inverse = 1f - normalized
        val curved = 1f - inverse * inverse
        return (0.98f * curved + 0.02f).coerceIn(0f, 1f)
    }

    LaunchedEffect(isRecording, isPaused, startedAt, sampleIntervalMs, freezeUi) {
        if (!isRecording || startedAt == null || isPaused || freezeUi) {
            // Pause / freeze: keep the existing history; only a stop resets it.
            if (!isRecording) {
                waveform.clear()
                waveform.addAll(staticTemplate)
            }
            return@LaunchedEffect
        }

        // A history that is all zeros, such as the static template, counts as empty and is cleared
        // instead of being scrolled on.
        val hasHistory = waveform.isNotEmpty() && waveform.any { it.amplitude != 0f }
        if (!hasHistory) {
            waveform.clear()
        }
        // Continue smoothing from the last drawn amplitude.
        var envelope = waveform.lastOrNull()?.amplitude ?: 0f
        // When resuming, waiting one interval first spaces the first new sample like every later
        // one.
        if (hasHistory) delay(sampleIntervalMs)
        while (isActive) {
            val normDb = normFromDb(dbNowState.value)
            // The envelope rises faster than it falls. Example: envelope 0.2 and target 0.6 give
            // 0.2 + 0.4 * 0.35 = 0.34 on this tick.
            val smoothing = if (normDb > envelope) 0.35f else 0.15f
            envelope += (normDb - envelope) * smoothing
            val level = envelope.coerceIn(0f, 1f)
            // Every odd cell is damped by a random 0.70–0.90 factor for texture.
            val finalAmp = if (waveform.size % 2 == 1) {
                val boundary = 0.70f + rng.nextFloat() * 0.20f
                (level * boundary).coerceIn(0.02f, 1f)
            } else {
                level
            }
            val elapsedSec = (
                effectiveElapsedMs(
                    true,
                    startedAtState.value,
                    accumulatedMsState.value,
                    segmentT0State.value
                ) / 1000f
            )
            // Elapsed time never runs backwards within the history.
            val time = waveform.lastOrNull()?.elapsedSec
                ?.let { last -> maxOf(elapsedSec, last) }
                ?: elapsedSec
            waveform.add(WaveSample(finalAmp, time))
            // Drops the oldest sample once the list exceeds 200 entries.
            if (waveform.size > 200) waveform.removeAt(0)
            delay(sampleIntervalMs)
        }
    }
    return waveform
}

@Composable
private fun IOSWaveBars(
    samples: List<WaveSample>,
    isRecording: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    val accent = remember { accentBlueLighter }
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height

        val centerX = width / 2f
        val centerY = height / 2f

        val strokeWidth = 2.dp.toPx()
        val barW = RecordingLayout.barWidth.toPx()
        val step = barW + RecordingLayout.barGap.toPx()
        val sidePadding = 24.dp.toPx()
        val trailingPadding = 24.dp.toPx()
        val halfLine = strokeWidth / 2f
        val lineLeft = centerX - halfLine

        // Left-side bars start one bar width left of the line's left edge, and right-side bars
        // start at its right edge, so no bar overlaps the line.
        var nextLeftX = lineLeft - barW
        var nextRightX = centerX + halfLine
        val fadeEnd = 36.dp.toPx() + sidePadding
        // Bar height is capped at half the canvas height or 300 dp, whichever is smaller.
        val maxBarHeight = min(0.5f * height, 300.dp.toPx())
        val minBarHeight = 2.dp.toPx()
        var activeIndex = 0

        // Past samples run leftwards from the centre line, newest first.
        if (isRecording) {
            for (index in samples.lastIndex downTo 0) {
                val barX = nextLeftX - activeIndex * step
                // Stops once a bar would lie entirely past the left edge.
                if (barX + barW < 0f) break
                val a = samples[index].amplitude
                drawBarAt(
                    barW, width, maxBarHeight, minBarHeight, centerY, sidePadding, fadeEnd,
                    this, accent, barW, barX, a, true
                )
                activeIndex += 1
            }
        } else {
            // When not recording, only bars that fit between the side padding and the line are
            // drawn. Example: nextLeftX 100, padding 24 and step 8 give (76 / 8).toInt() + 1 = 10
            // bars.
            val end = ((nextLeftX - sidePadding) / step).toInt().coerceAtLeast(0) + 1
            val iterations = min(samples.size, end)
            var index = samples.lastIndex
            var drawn = 0
            while (drawn < iterations && index >= 0) {
                drawBarAt(
                    barW, width, maxBarHeight, minBarHeight, centerY, sidePadding, fadeEnd,
                    this, accent, barW, nextLeftX, samples[index].amplitude, true
                )
                drawn += 1
                index -= 1
                nextLeftX -= step
            }
        }

        // Empty placeholder bars fill the right side up to the trailing padding.
        while (nextRightX + barW <= width - trailingPadding) {
            drawBarAt(
                barW, width, maxBarHeight, minBarHeight, centerY, sidePadding, fadeEnd,
                this, accent, barW, nextRightX, 0f, false
            )
            nextRightX += step
        }

        // Narrow 2 dp gradient line at the centre.
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFFAF52DE),
                    Color(0xFF007AFF)
                ),
                startY = 0f,
                endY = height
            ),
            topLeft = Offset(lineLeft, 0f),
            size = Size(strokeWidth, height)
        )
    }
}
