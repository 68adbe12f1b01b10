/*
 * Starts playback of a local recording on a shared ExoPlayer. The path is first resolved to a
 * playback Uri, possibly a peak-normalised temporary copy. The media item is reloaded only when
 * the player is not already holding that Uri. Then the current speed is applied and play is
 * called.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import timber.log.Timber

/** 本地文件：解析播放 Uri，必要时 setMediaItem + prepare，再按当前倍速 play。 */
internal class LocalPlayStarter(
    private val path: String,
    private val exo: ExoPlayer,
    private val peakNormSourcePath: MutableState<String?>,
    private val peakNormTempPath: MutableState<String?>,
    private val ctx: Context,
    private val speed: MutableState<Float>,
) {
    suspend fun start() {
        val uri = resolveLocalPlayUri(
            peakNormSourcePath,
            peakNormTempPath,
            ctx,
            path,
        )
        // True when the player already holds an item with the resolved Uri. In that case
        // setMediaItem and prepare are skipped, so playback resumes from the current position
        // instead of reloading from the start.
        val needPrepare = exo.mediaItemCount > 0 &&
            exo.currentMediaItem?.localConfiguration?.uri == uri
        if (!needPrepare) {
            Timber.tag("HistoryAudio").d("本地播放：请求起播 setMediaItem+prepare len=${path.length}")
            exo.setMediaItem(MediaItem.fromUri(uri))
            exo.prepare()
        }
        // The speed is read from state on every start, so a speed chosen while paused takes effect
        // when play is called.
        exo.playbackParameters = PlaybackParameters(speed.value)
        exo.play()
        Timber.tag("HistoryAudio").d(
            "本地播放：已调用 play() sameItem=$needPrepare state=${exo.playbackState} playWhenReady=${exo.playWhenReady}",
        )
    }
}
