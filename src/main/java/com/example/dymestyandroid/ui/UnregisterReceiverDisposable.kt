/*
 * Unregisters a broadcast receiver from the given context when the disposable effect is disposed.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class UnregisterReceiverDisposable(
    private val ctx: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception is caught so that disposal itself never throws, for example on a second
        // unregister.
        try {
            ctx.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Ignore if the receiver is no longer registered.
        }
    }
}
