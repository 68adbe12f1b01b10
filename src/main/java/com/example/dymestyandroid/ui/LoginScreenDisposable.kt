/*
 * Releases the ExoPlayer once the Compose DisposableEffect returning this result leaves
 * composition.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LoginScreenDisposable(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
