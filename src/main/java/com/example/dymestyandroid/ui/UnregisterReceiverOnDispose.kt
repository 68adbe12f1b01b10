/*
 * Unregisters the device state receiver from the given context when its Compose effect is
 * disposed. Any exception from unregistering, such as for a receiver that is not registered, is
 * swallowed so that disposal does not throw.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import timber.log.Timber

/**
 * 页面销毁时注销设备状态接收器，避免内存泄漏与重复回调。
 *
 */
class UnregisterReceiverOnDispose(
    private val context: Context,
    private val receiver: DeviceStateReceiver
) : DisposableEffectResult {
    override fun dispose() {
        Timber.tag("DeviceScreen").i("🧹 Unregister receivers")
        try { context.unregisterReceiver(receiver as BroadcastReceiver) } catch (_: Exception) {}
    }
}
