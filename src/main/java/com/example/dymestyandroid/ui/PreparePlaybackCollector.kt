/*
 * Pre-loads the shared ExoPlayer from flow emissions without starting playback. Each emission is a
 * Triple of local file path, a flag choosing local playback, and remote URL. An emission is
 * ignored while audio is playing, when it names no usable source, or when the player is already
 * prepared for the resolved Uri. Otherwise it replaces the player's media item and prepares it
 * with playWhenReady off.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/** 预加载播放器（不自动播放）；正在播放或已为同一 Uri 准备好时跳过。 */
internal class PreparePlaybackCollector(
    private val exo: ExoPlayer,
    private val historyDetailId: Long?,
    private val peakNormSourcePath: MutableState<String?>,
    private val peakNormTempPath: MutableState<String?>,
    private val ctx: Context,
) : FlowCollector<Triple<String?, Boolean, String?>> {
    override suspend fun emit(value: Triple<String?, Boolean, String?>) {
        val (localFilePath, doOnLocal, remoteUrl) = value
        // Replacing the item mid-playback would cut off the audio the user is hearing.
        if (exo.isPlaying) {
            Timber.tag("HistoryAudio").d("pre-prepare skip: playing detail=$historyDetailId")
            return
        }
        // The local file wins only when the flag is set and a path exists; otherwise the remote
        // URL is used. When neither is available nothing changes, for example (null, true, null).
        val newUri = if (doOnLocal && localFilePath != null) {
            resolveLocalPlayUri(peakNormSourcePath, peakNormTempPath, ctx, File(localFilePath).absolutePath)
        } else if (remoteUrl != null) {
            Uri.parse(remoteUrl)
        } else {
            return
        }
        if (exo.isPreparedFor(newUri)) {
            Timber.tag("HistoryAudio").d(
                "pre-prepare skip: already prepared state=${exo.playbackState} detail=$historyDetailId",
            )
            return
        }
        // playWhenReady is cleared before prepare so the new item buffers silently and does not
        // start on its own.
        exo.playWhenReady = false
        exo.setMediaItem(MediaItem.fromUri(newUri))
        exo.prepare()
        val mode = if (isNetworkUri(newUri)) "remote" else "local"
        Timber.tag("HistoryAudio").d(
            "pre-prepare $mode detail=$historyDetailId state=${exo.playbackState} uriTail=${
                newUri.toString().takeLast(56)
            }",
        )
    }
}
