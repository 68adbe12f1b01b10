/*
 * Returned from a Compose DisposableEffect; on disposal it passes null to the TTS player's
 * playback-idle listener setter.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.utils.AutoTtsPlayer

class AutoTtsIdleListenerDisposable(private val autoTtsPlayer: AutoTtsPlayer) :
    DisposableEffectResult {
    override fun dispose() {
        autoTtsPlayer.setOnPlaybackIdle(null)
    }
}
