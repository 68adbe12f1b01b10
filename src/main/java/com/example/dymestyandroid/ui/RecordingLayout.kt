package com.example.dymestyandroid.ui

import androidx.compose.ui.unit.dp

internal object RecordingLayout {
    /** Horizontal timeline scale (px per second); the waveform scale is 4x this. */
    const val TimelinePxPerSec = 220f
    const val WaveformPxPerSec = 880f
    val TopPadding = 40.dp
    val TickBandHeight = 20.dp
    val BarWidth = 1.dp
    /**
     * Each bar takes 3.5 dp including its gap.
     */
    val BarGap = 2.5.dp
}
