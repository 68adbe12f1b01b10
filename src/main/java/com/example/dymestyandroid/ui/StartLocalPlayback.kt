/*
 * Starts local playback of a file by resolving its play URI, reloading the player only when a
 * different URI is loaded, reapplying the chosen speed and then playing. This lets it reuse a
 * prepare already done for the same URI.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import timber.log.Timber

/**
 * 若 Exo 已准备为同一 [MediaItem]，则不再重新 prepare，直接 [ExoPlayer.play]。
 */
internal suspend fun startLocalPlayback(
    path: String,
    exo: ExoPlayer,
    peakNormSourcePath: MutableState<String?>,
    peakNormTempPath: MutableState<String?>,
    ctx: Context,
    playbackSpeed: MutableState<Float>,
) {
    val uri = resolveLocalPlayUri(peakNormSourcePath, peakNormTempPath, ctx, path)
    // The check compares URIs, so reuse only happens when resolveLocalPlayUri returns an equal URI
    // for the path, for example the same temp file.
    val sameItem = exo.mediaItemCount > 0 && exo.currentMediaItem?.localConfiguration?.uri == uri
    if (!sameItem) {
        Timber.tag("HistoryAudio").d("本地播放：请求起播 setMediaItem+prepare len=${path.length}")
        exo.setMediaItem(MediaItem.fromUri(uri))
        exo.prepare()
    }
    // 每次起播前重新下发用户选择的倍速。
    exo.setPlaybackParameters(PlaybackParameters(playbackSpeed.value))
    // If the item is still preparing, play() only sets playWhenReady, and audio starts once the
    // player reaches the ready state.
    exo.play()
    Timber.tag("HistoryAudio").d(
        "本地播放：已调用 play() sameItem=$sameItem state=${exo.playbackState} playWhenReady=${exo.playWhenReady}",
    )
}
