package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableFloatState

/**
 * Pushes a new calibration progress value into the UI state holder.
 */
internal fun updateCalibrationProgress(
    progress: Float,
    calibrationProgress: MutableFloatState
) {
    // No clamping here; averagedRssi already coerces values into 0..1.
    calibrationProgress.floatValue = progress
}
