/*
 * Ends a Compose DisposableEffect by logging the leave with the user's id, which is null without a
 * user, and then unregistering the shared receiver.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.analytics.RecordAnalytics
import com.example.dymestyandroid.storage.UserPrefs

/** Логирует уход с экрана и снимает общий ресивер. */
class RecordingReceiverDisposable(
    private val context: Context,
    private val user: UserPrefs.User?,
    private val unifiedReceiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        RecordAnalytics.logLeave(context, user?.id)
        // Any exception here, such as for a receiver that was never registered, is swallowed.
        try {
            context.unregisterReceiver(unifiedReceiver)
        } catch (_: Exception) {}
    }
}
