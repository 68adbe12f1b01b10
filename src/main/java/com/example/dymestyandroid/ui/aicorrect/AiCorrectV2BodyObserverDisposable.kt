/*
 * A Compose effect cleanup for a V2 session: disposing it detaches the observer from the owner's
 * lifecycle, reports the session as not visible, then stops only its local polling.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class AiCorrectV2BodyObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver, private val active: AiCorrectV2Session) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        aiCorrectV2ReportVisible(active, false)
        active.stopLocalPollingOnly()
    }
}
