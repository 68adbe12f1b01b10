package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Cancels the calibration coroutine when the loss screen unmounts.
 */
internal class CalibrationJobDisposable(
    private val calibrationJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // Null means no calibration was started; cancelling a finished job does nothing.
        calibrationJob.value?.cancel()
    }
}
