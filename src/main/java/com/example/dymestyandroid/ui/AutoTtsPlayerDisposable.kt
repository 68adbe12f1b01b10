/*
 * On effect disposal, it halts and clears the auto-TTS player's pending playback first, and only
 * then releases the player.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.utils.AutoTtsPlayer

internal class AutoTtsPlayerDisposable(
  private val autoTtsPlayer: AutoTtsPlayer
) : DisposableEffectResult {
  override fun dispose() {
    // The clear runs before release, so it acts on a player that has not yet been released.
    autoTtsPlayer.stopAndClear()
    autoTtsPlayer.release()
  }
}
