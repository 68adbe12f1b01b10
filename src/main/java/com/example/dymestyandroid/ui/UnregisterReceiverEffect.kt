/*
 * Unregisters a broadcast receiver when its Compose effect is disposed, and logs the result.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

import timber.log.Timber

// 注销统一广播接收器
private class UnregisterReceiverEffect(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception is caught and logged as a warning, including a failed cast when the
        // context is not a ComponentActivity.
        try {
            (context as ComponentActivity).unregisterReceiver(receiver)
            Timber.tag("HomeTab").d("✅ 注销统一广播接收器")
        } catch (e: Exception) {
            Timber.tag("HomeTab").w("⚠️ 广播接收器已注销")
        }
    }
}
