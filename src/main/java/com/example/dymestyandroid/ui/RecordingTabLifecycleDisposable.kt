/*
 * Detaches a lifecycle observer from its owner when the composing effect ends, so the observer
 * stops getting events after the tab leaves composition.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * [androidx.compose.runtime.DisposableEffect] when leaving composition: remove [LifecycleEventObserver].
 */
internal class RecordingTabLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
