/*
 * Cleans up a player card when its Compose effect is disposed: it detaches the listener, passes
 * both peak-norm path states to clearPeakNormTemp, then releases the ExoPlayer.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class RecordHistoryPlayerCardDisposable(
    private val exo: ExoPlayer,
    private val listener: Player.Listener,
    private val peakNormTempPath: MutableState<String?>,
    private val peakNormSourcePath: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
        clearPeakNormTemp(peakNormTempPath, peakNormSourcePath)
        // This runs last because an ExoPlayer cannot be used once released.
        exo.release()
    }
}
