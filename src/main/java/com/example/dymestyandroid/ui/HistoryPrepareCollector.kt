/*
 * Collects (playable path, needs-upload flag, remote URL) triples and pre-prepares the shared
 * ExoPlayer with the matching item while paused, so a later play can start without loading. A
 * local file is used when it still needs upload; otherwise the remote URL is streamed; with
 * neither, nothing happens. Work is skipped while audio is playing or when the same URI is already
 * prepared.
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

internal class HistoryPrepareCollector(
    private val exo: ExoPlayer,
    private val historyDetailId: Long?,
    private val peakNormSourcePath: MutableState<String?>,
    private val peakNormTempPath: MutableState<String?>,
    private val ctx: Context,
) : FlowCollector<Triple<String?, Boolean, String?>> {

    override suspend fun emit(value: Triple<String?, Boolean, String?>) {
        val (playablePath, needsUpload, remoteUrl) = value
        // 正在播放时不做预准备，避免打断当前播放。
        if (exo.isPlaying) {
            Timber.tag("HistoryAudio").d("pre-prepare skip: playing detail=$historyDetailId")
            return
        }
        val uri: Uri = when {
            // A file still waiting for upload goes through resolveLocalPlayUri, the same resolver
            // startLocalPlayback uses, so both can arrive at the same URI for the same path.
            needsUpload && playablePath != null -> {
                resolveLocalPlayUri(
                    peakNormSourcePath,
                    peakNormTempPath,
                    ctx,
                    File(playablePath).absolutePath,
                )
            }
            remoteUrl != null -> Uri.parse(remoteUrl)
            else -> return
        }
        // Repeated emissions for the same item stop here instead of reloading the player.
        if (exo.isPreparedFor(uri)) {
            Timber.tag("HistoryAudio").d(
                "pre-prepare skip: already prepared state=${exo.playbackState} detail=$historyDetailId",
            )
            return
        }
        // playWhenReady is cleared before prepare so that preparing never starts audio on its own.
        exo.playWhenReady = false
        exo.setMediaItem(MediaItem.fromUri(uri))
        exo.prepare()
        val stage = if (isNetworkUri(uri)) "remote" else "local"
        Timber.tag("HistoryAudio").d(
            "pre-prepare $stage detail=$historyDetailId state=${exo.playbackState} uriTail=${uri.toString().takeLast(56)}",
        )
    }
}
