/*
 * Returned from a Compose DisposableEffect; when the effect is disposed, it passes null to the
 * audio queue manager's became-idle listener setter.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.utils.AudioQueueManager

class AudioQueueIdleListenerDisposable(private val audioQueueManager: AudioQueueManager) :
    DisposableEffectResult {
    override fun dispose() {
        audioQueueManager.setOnBecameIdleListener(null)
    }
}
