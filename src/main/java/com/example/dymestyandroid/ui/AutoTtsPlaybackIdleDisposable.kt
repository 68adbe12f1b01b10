/*
 * On effect disposal, it sets the auto-TTS player's playback-idle callback to null, so no later
 * idle event reaches the disposed composable.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.utils.AutoTtsPlayer

internal class AutoTtsPlaybackIdleDisposable(
  private val autoTtsPlayer: AutoTtsPlayer
) : DisposableEffectResult {
  override fun dispose() {
    autoTtsPlayer.setOnPlaybackIdle(null)
  }
}
