/*
 * Pairs an amplitude value with an elapsed time in seconds.
 */
package com.example.dymestyandroid.ui

internal data class WaveSample(val amplitude: Float, val elapsedSec: Float)
