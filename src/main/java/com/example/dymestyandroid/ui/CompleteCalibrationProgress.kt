package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableFloatState

/**
 * Sets the calibration progress to its final completed value.
 */
internal fun completeCalibrationProgress(calibrationProgress: MutableFloatState) {
    // 1f is the top of the 0..1 range the progress loop produces.
    calibrationProgress.floatValue = 1f
}
