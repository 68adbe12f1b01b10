/*
 * Supplies bar-height envelopes for a playback waveform preview: a fixed 60-value template handed
 * out as a copy, a flat constant curve, and a pseudo-random smooth curve. None of them read any
 * audio.
 */
package com.example.dymestyandroid.audio

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceIn

/** On-device, non-sensitive [0,1] preview envelopes (synthetic idle + random placeholders). */
object TranslationPlaybackWaveforms {

    /** Fixed bar height template; its size must match the iOS waveform bar count of 60. */
    private val syntheticIdle60 = floatArrayOf(
        0.853f, 0.750f, 0.642f, 0.673f, 0.703f, 0.665f, 0.567f, 0.518f, 0.575f, 0.867f,
        0.880f, 0.694f, 0.644f, 0.541f, 0.562f, 0.451f, 0.219f, 0.184f, 0.458f, 0.633f,
        0.577f, 0.544f, 0.369f, 0.478f, 0.528f, 0.296f, 0.279f, 0.440f, 0.704f, 0.874f,
        0.905f, 0.735f, 0.776f, 0.841f, 0.609f, 0.563f, 0.511f, 0.612f, 0.812f, 0.801f,
        0.687f, 0.651f, 0.633f, 0.442f, 0.382f, 0.285f, 0.305f, 0.510f, 0.510f, 0.530f,
        0.577f, 0.588f, 0.537f, 0.488f, 0.420f, 0.443f, 0.627f, 0.634f, 0.683f, 0.772f,
    )

    /**
     * Runs once, on first access to the object; a template of the wrong length throws
     * IllegalArgumentException there.
     */
    init {
        require(syntheticIdle60.size == 60) {
            "synthetic idle must match iOS waveformBarCount=60"
        }
    }

    /**
     * Returns a copy so that callers cannot change the shared template that later calls return.
     */
    fun syntheticIdle60Copy(): FloatArray = syntheticIdle60.copyOf()

    fun flatFallback60(): FloatArray =
        FloatArray(60) { 0.22f }

    /**
     * Smooth sum-of-sines clamped to **[0.16, 0.92]**.
     * Pass [seed] for repeatable frames; omit for a new curve each call.
     */
    fun randomSinePlaceholder(
        barCount: Int = 60,
        seed: Int? = null,
    ): FloatArray {
        // All of the draws below, including the per-bar jitter, come from this one generator in a
        // fixed order, so reordering them changes the seeded output.
        val rnd = if (seed != null) Random(seed) else Random.Default
        val bias = rnd.nextDouble(0.35, 0.55)
        val a1 = rnd.nextDouble(0.14, 0.24)
        val a2 = rnd.nextDouble(0.06, 0.14)
        val p1 = rnd.nextDouble(0.0, 2.0 * PI)
        val p2 = rnd.nextDouble(0.0, 2.0 * PI)
        val f1 = rnd.nextDouble(1.6, 2.8)
        val f2 = rnd.nextDouble(4.5, 7.5)
        // Unclamped values can reach 0.55+0.24+0.14+0.015=0.945 or drop to
        // 0.35-0.24-0.14-0.015=-0.045, so the clamp does take effect.
        return FloatArray(barCount) { index ->
            val t = if (barCount <= 1) {
                // Avoids dividing by zero when barCount is 1; a barCount of 0 yields an empty
                // array.
                0.0
            } else {
                // t runs from 0 to 1, so f1 and f2 are the numbers of cycles across the whole
                // width; with 60 bars, index 59 gives t=1.
                index.toDouble() / (barCount - 1).toDouble()
            }
            (
                bias +
                    a1 * sin(2.0 * PI * f1 * t + p1) +
                    a2 * sin(2.0 * PI * f2 * t + p2) +
                    rnd.nextDouble(-0.015, 0.015)
                ).toFloat().coerceIn(0.16f, 0.92f)
        }
    }
}
