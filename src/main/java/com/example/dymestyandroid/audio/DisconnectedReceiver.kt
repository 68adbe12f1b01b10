/*
 * Completes the shared disconnect deferred when an SCO state broadcast reports a disconnect, which
 * ends the polling loop in awaitDisconnectReason.
 */
package com.example.dymestyandroid.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import kotlinx.coroutines.CompletableDeferred

internal class DisconnectedReceiver(
    private val disconnected: CompletableDeferred<Unit>,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent?.action != AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) return
        // A missing extra defaults to DISCONNECTED, so an update without a state also counts as a
        // disconnect.
        val state = intent.getIntExtra(
            AudioManager.EXTRA_SCO_AUDIO_STATE,
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED,
        )
        // Repeated broadcasts are no-ops once the deferred is completed.
        if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && !disconnected.isCompleted) {
            disconnected.complete(Unit)
        }
    }
}
