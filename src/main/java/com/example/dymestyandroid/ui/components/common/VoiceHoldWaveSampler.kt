/*
 * Smooths amplitude readings exponentially and keeps the newest smoothed values for the waveform.
 */
package com.example.dymestyandroid.ui.components.common

import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceIn

/**
 * 0..1 の振幅サンプルを平滑化し、最大 [max] 件のリングバッファへ保持する。
 * 各操作は同期化されている。
 */
internal class VoiceHoldWaveSampler(
    private val max: Int = 96,
) {
    private val samples = ArrayDeque<Float>(max)
    private var smooth = 0f

    @Synchronized
    fun reset() {
        samples.clear()
        smooth = 0f
    }

    @Synchronized
    fun addSample(v: Float) {
        val x = v.coerceIn(0f, 1f)
        // Moves 64% of the way toward the input: starting from 0, two readings of 0.5 give 0.32
        // and then 0.4352.
        smooth += (x - smooth) * 0.64f
        val out = smooth.coerceIn(0f, 1f)
        // Once the buffer is full, the oldest value is dropped, so at most max values are kept.
        if (samples.size >= max) samples.removeFirst()
        samples.addLast(out)
    }

    @Synchronized
    fun snapshot(): List<Float> = samples.toList()
}
