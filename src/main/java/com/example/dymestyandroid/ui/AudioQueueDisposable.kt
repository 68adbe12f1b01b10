/*
 * On effect disposal, it sets the audio queue manager's became-idle listener to null, so the
 * callback no longer fires once the composable is gone.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.utils.AudioQueueManager

internal class AudioQueueDisposable(
  private val audioQueueManager: AudioQueueManager
) : DisposableEffectResult {
  override fun dispose() {
    audioQueueManager.setOnBecameIdleListener(null)
  }
}
