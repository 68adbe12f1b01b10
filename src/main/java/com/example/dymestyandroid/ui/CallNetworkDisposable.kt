/*
 * Adapts a CallNetworkMonitor to a Compose disposable result, so leaving the composition stops the
 * monitor.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.network.CallNetworkMonitor

private class CallNetworkDisposable(
    private val networkMonitor: CallNetworkMonitor
) : DisposableEffectResult {
    override fun dispose() {
        networkMonitor.stop()
    }
}
