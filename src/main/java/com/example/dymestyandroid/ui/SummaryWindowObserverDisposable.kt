/*
 * Ends a summary-window lifecycle watch when its Compose effect is disposed. The observer is
 * detached from the owner's lifecycle first, and then the window for opId is reported as closed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SummaryWindowObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val opId: String,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        reportSummaryWindow(opId, false)
    }
}
