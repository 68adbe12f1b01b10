/*
 * Tears down activity monitoring when a Compose effect is disposed: it logs the event, unregisters
 * the lifecycle observer from its owner, then stops UserActivityMonitor with the stored context.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.dymestyandroid.device.UserActivityMonitor
import timber.log.Timber

/**
 * Stops user activity monitoring when the loss screen leaves composition.
 */
internal class ActivityMonitorDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        Timber.tag("UserActivityMonitor").i("LossScreen dispose -> stop")
        // Unregistering the observer first means it receives no further lifecycle events from this
        // owner once monitoring is stopped.
        lifecycleOwner.lifecycle.removeObserver(observer)
        UserActivityMonitor.stop(context)
    }
}
