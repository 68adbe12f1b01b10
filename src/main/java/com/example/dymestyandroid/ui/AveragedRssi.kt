/*
 * Starts averaged RSSI collection in parallel, then runs a five-second loop that publishes the
 * elapsed fraction to Compose state on the main dispatcher about every 16 ms. Once the loop
 * finishes, it returns the collector's average, which may be null.
 */
package com.example.dymestyandroid.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Collects RSSI in the background while reporting calibration progress over a
 * fixed duration, then returns the averaged value.
 */
internal suspend fun CoroutineScope.averagedRssi(
    calibrationProgress: MutableFloatState
): Int? {
    val rssiJob = async { collectAveragedRssiJob() }
    val durationMs = 5000L.coerceAtLeast(1L)
    val startTime = SystemClock.elapsedRealtime()
    while (true) {
        ensureActive()
        val elapsed = SystemClock.elapsedRealtime() - startTime
        // For example, 2500 ms elapsed gives a progress of 0.5, and clamping holds any overrun at
        // 1.
        val progress = (elapsed.toFloat() / durationMs.toFloat())
            .coerceIn(0f, 1f)
        withContext(Dispatchers.Main.immediate) {
            updateCalibrationProgress(progress, calibrationProgress)
        }
        if (progress >= 1f) break
        delay(16)
    }
    // Collection may still be running here, so await suspends until it finishes.
    return rssiJob.await()
}
