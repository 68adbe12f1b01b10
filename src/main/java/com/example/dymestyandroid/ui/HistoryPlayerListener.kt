/*
 * Mirrors ExoPlayer events into Compose state for a history audio player: a playing flag driven by
 * play intent, the duration once it is known, and a position that resets when playback ends. It
 * must be registered as a listener on the same exo it wraps, because every callback reads that
 * player's state rather than the callback arguments. Logging separates network URIs from local
 * ones.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import timber.log.Timber

class HistoryPlayerListener(
    private val exo: ExoPlayer,
    private val playingUi: MutableState<Boolean>,
    private val durationMs: MutableState<Int>,
    private val positionMs: MutableState<Int>,
) : Player.Listener {

    /** 按 playWhenReady 意图同步播放 UI，而不只依赖 [onIsPlayingChanged]（缓冲时可能为 false）。 */
    fun syncPlayingUiFromIntent() {
        // Buffering still counts as playing while playWhenReady holds, but an ended player shows
        // as stopped even though playWhenReady may still be true.
        val wantPlay = exo.playWhenReady && exo.playbackState != Player.STATE_ENDED
        playingUi.value = wantPlay
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        // The isPlaying argument never sets the flag; only intent does, so a buffering stall does
        // not flip the UI to paused.
        syncPlayingUiFromIntent()
        if (playing) {
            val uri = exo.currentMediaItem?.localConfiguration?.uri
            if (isNetworkUri(uri)) {
                Timber.tag("HistoryAudio").i(
                    "在线播放：已开始输出 isPlaying=true uriHost=${uri?.host} durationMs=${
                        exo.duration.takeIf { it > 0 && it != C.TIME_UNSET }
                    }",
                )
            } else {
                Timber.tag("HistoryAudio").i(
                    "本地播放：已开始输出 isPlaying=true path=${uri?.path?.takeLast(32)}",
                )
            }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        syncPlayingUiFromIntent()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val uri = exo.currentMediaItem?.localConfiguration?.uri
        if (playbackState == Player.STATE_READY) {
            val d = exo.duration
            // Duration is published only once it is known, so zero or C.TIME_UNSET leaves the
            // previous value in place.
            if (d > 0 && d != C.TIME_UNSET) durationMs.value = d.toInt().coerceAtLeast(0)
            syncPlayingUiFromIntent()
            if (isNetworkUri(uri)) {
                Timber.tag("HistoryAudio").i(
                    "在线播放：缓冲完成 STATE_READY durationMs=${durationMs.value} uriHost=${uri?.host}",
                )
            } else if (uri != null) {
                Timber.tag("HistoryAudio").i(
                    "本地播放：缓冲完成 STATE_READY durationMs=${durationMs.value}",
                )
            }
        }
        if (playbackState == Player.STATE_BUFFERING && isNetworkUri(uri)) {
            Timber.tag("HistoryAudio").d("在线播放：BUFFERING")
        }
        // On end, pause clears playWhenReady and seekTo(0) rewinds, so the next play starts from
        // the beginning. positionMs is zeroed here because nothing else in this listener writes
        // it.
        if (playbackState == Player.STATE_ENDED) {
            playingUi.value = false
            exo.pause()
            exo.seekTo(0)
            positionMs.value = 0
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val uri = exo.currentMediaItem?.localConfiguration?.uri
        val kind = if (isNetworkUri(uri)) "在线播放" else "本地播放"
        Timber.tag("HistoryAudio").e(error, "%s", "$kind：失败 ${error.errorCodeName}")
        // Only the flag is cleared on error; playWhenReady is left alone, so a later intent change
        // can raise the flag again.
        playingUi.value = false
    }
}
