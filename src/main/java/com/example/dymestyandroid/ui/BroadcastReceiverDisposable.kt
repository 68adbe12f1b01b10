/*
 * Acts as the DisposableEffect result that unregisters the unified broadcast receiver when the
 * effect leaves composition, by casting the context to ComponentActivity.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import timber.log.Timber

/**
 * 注销统一广播接收器
 */
internal class BroadcastReceiverDisposable(
    private val context: Context,
    private val unifiedReceiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception, such as a failed cast or a receiver that is already unregistered, is
        // logged as a warning instead of being thrown.
        try {
            (context as ComponentActivity).unregisterReceiver(unifiedReceiver)
            Timber.tag("HomeTab").d("✅ 注销统一广播接收器")
        } catch (e: Exception) {
            Timber.tag("HomeTab").w("⚠️ 广播接收器已注销")
        }
    }
}
