/*
 * Disposal step that unregisters the DeviceStateReceiver from the context, ignoring any exception,
 * such as the one for a receiver that is not registered.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import timber.log.Timber

class ReceiverUnregisterEffect(
    private val context: Context,
    private val rx: DeviceStateReceiver
) : DisposableEffectResult {

    override fun dispose() {
        Timber.tag("DeviceScreen").i("🧹 Unregister receivers")
        try { context.unregisterReceiver(rx) } catch (e: Exception) {}
    }
}
