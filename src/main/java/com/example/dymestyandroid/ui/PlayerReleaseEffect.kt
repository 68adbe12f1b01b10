/*
 * Wraps a nullable ExoPlayer as an effect result, so disposal becomes a no-op when null.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * 离开组合时释放播放器（如有）
 */
private class PlayerReleaseEffect(private val player: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() { player?.release() }
}
