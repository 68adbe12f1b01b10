/*
 * Wraps a broadcast receiver as a disposable effect result. Disposing it unregisters the receiver
 * from context and quietly discards any failure.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class ConnectionReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.unregisterReceiver(receiver) }
    }
}
