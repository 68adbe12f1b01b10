/*
 * Compose dispose callback that cancels the stored waveform loading job, if there is one, when the
 * effect leaves composition.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class WaveformJobDisposeEffect(
    private val waveformLoadJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        waveformLoadJob.value?.cancel()
    }
}
