/*
 * Acts as the teardown result of a Compose DisposableEffect that owns a broadcast receiver.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.analytics.RecordAnalytics
import com.example.dymestyandroid.storage.UserPrefs

/** Logs leaving the screen and unregisters the receiver when the screen leaves composition. */
internal class BridgeRecordingScreenReceiverDisposer(
    private val context: Context,
    private val user: UserPrefs.User?,
    private val unifiedReceiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs before the receiver is unregistered, so the leave is logged even if
        // unregistering throws. A null user gives a null id.
        RecordAnalytics.logLeave(context, user?.id)
        // unregisterReceiver throws if the receiver is not registered, for example on a second
        // dispose. The empty catch swallows that and any other exception.
        try {
            context.unregisterReceiver(unifiedReceiver)
        } catch (_: Exception) {
        }
    }
}
