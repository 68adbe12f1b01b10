/*
 * Unregisters the tab's broadcast receiver when its effect is disposed.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

/**
 * [androidx.compose.runtime.DisposableEffect] when leaving composition: unregister broadcast receiver.
 */
internal class RecordingTabReceiverDisposable(
    private val ctx: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from unregistering is swallowed, so dispose never throws.
        try {
            ctx.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }
}
