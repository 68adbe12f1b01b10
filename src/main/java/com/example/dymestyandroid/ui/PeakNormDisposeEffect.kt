/*
 * Compose dispose callback that deletes the peak-normalized temp file, nulls the temp and cached
 * play path states, and then settles any pending preparation.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred

private class PeakNormDisposeEffect(
    private val peakNormTempPath: MutableState<String?>,
    private val cachedPeakPlayPath: MutableState<String?>,
    private val prepareSettle: MutableState<CompletableDeferred<Boolean>?>
) : DisposableEffectResult {
    override fun dispose() {
        clearPeakNormTemp(peakNormTempPath)
        peakNormTempPath.value = null
        cachedPeakPlayPath.value = null
        // Completing with false wakes any coroutine still awaiting this deferred; a deferred that
        // has already completed keeps its result.
        prepareSettle.value?.let { pending ->
            if (!pending.isCompleted) pending.complete(false)
        }
    }
}
