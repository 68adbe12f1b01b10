/*
 * Cleanup for the review body effect: unregisters the lifecycle observer first so it gets no
 * further events, reports the session as not visible, then stops local polling.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AiCorrectV2ReviewBodyObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val active: AiCorrectV2Session,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        reportVisible(active, false)
        active.stopLocalPollingOnly()
    }
}
