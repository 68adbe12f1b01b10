/*
 * Settles the connection deferred that awaitScoReady waits on, from SCO state broadcasts:
 * CONNECTED gives true and ERROR gives false.
 */
package com.example.dymestyandroid.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import kotlinx.coroutines.CompletableDeferred
import timber.log.Timber

private const val TAG = "BluetoothScoCtrl"

internal class ScoStateReceiver(
    private val connected: CompletableDeferred<Boolean>,
) : BroadcastReceiver() {

    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent?.action != AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) return
        // A missing extra defaults to DISCONNECTED, which matches no branch below, so such an
        // update is only logged.
        val st = intent.getIntExtra(
            AudioManager.EXTRA_SCO_AUDIO_STATE,
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED,
        )
        Timber.tag(TAG).d("⏳ SCO 状态广播: state=$st")
        // Other states, such as CONNECTING, are ignored, and only the first CONNECTED or ERROR
        // settles the deferred.
        when (st) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                if (!connected.isCompleted) connected.complete(true)
            }
            AudioManager.SCO_AUDIO_STATE_ERROR -> {
                if (!connected.isCompleted) connected.complete(false)
            }
        }
    }
}
