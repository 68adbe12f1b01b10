/*
 * Compose dispose callback for the peak playback path: it deletes the peak-normalized temp file,
 * clears the cached play path and re-arms the one-time error auto-retry flag.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class PeakCleanupDisposeEffect(
    private val peakNormTempPath: MutableState<String?>,
    private val cachedPeakPlayPath: MutableState<String?>,
    private val errorAutoRetryUsed: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        clearPeakNormTemp(peakNormTempPath)
        cachedPeakPlayPath.value = null
        errorAutoRetryUsed.value = false
    }
}
