/*
 * Writes the two Compose state holders passed in by the caller, so any UI reading them shows a new
 * sampling run.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * 开始采样：标记为校准中，并将进度清零。
 */
internal suspend fun CoroutineScope.startLossCalibrationSampling(
    isCalibrating: MutableState<Boolean>,
    calibrationProgress: MutableFloatState
) {
    isCalibrating.value = true
    // Progress restarts at 0f so a value left from an earlier run is not shown.
    calibrationProgress.floatValue = 0f
}
