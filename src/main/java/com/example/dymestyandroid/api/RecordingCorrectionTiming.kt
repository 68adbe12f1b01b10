/*
 * Holds nullable timing for one scope, with times stored as Doubles.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionTiming(
    val scope: String? = null,
    val startedAt: Double? = null,
    val finishedAt: Double? = null,
    val elapsedSeconds: Double? = null
)
