/*
 * Teardown for the history player's DisposableEffect: it detaches the listener, clears the
 * peak-norm temp state, and then releases the player. Release comes last, and after it this exo
 * cannot be used again.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class HistoryPlayerDisposable(
    private val exo: ExoPlayer,
    private val listener: HistoryPlayerListener,
    private val peakNormTempPath: MutableState<String?>,
    private val peakNormSourcePath: MutableState<String?>,
) : DisposableEffectResult {

    override fun dispose() {
        exo.removeListener(listener)
        clearPeakNormTemp(peakNormTempPath, peakNormSourcePath)
        exo.release()
    }
}
