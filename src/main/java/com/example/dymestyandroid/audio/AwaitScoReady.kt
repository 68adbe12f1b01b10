/*
 * Polls every 50 ms and returns true once an SCO audio device appears; otherwise it returns the
 * Boolean that completed the deferred.
 */
package com.example.dymestyandroid.audio

import android.media.AudioManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun awaitScoReady(
    connected: CompletableDeferred<Boolean>,
    am: AudioManager,
): Boolean {
    while (!connected.isCompleted) {
        if (BluetoothScoController.hasScoAudioDevice(am)) return true
        delay(50)
    }
    return connected.await()
}
