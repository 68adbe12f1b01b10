/*
 * Mirrors ExoPlayer events into Compose state. Playing intent goes into playingUi, a known
 * duration into durationMs, and a reset position into positionMs on completion. The listener also
 * logs with a local or online label, chosen by isNetworkUri on the current item's Uri. It has to
 * be registered on the same ExoPlayer passed to the constructor, because every callback reads that
 * player's current state rather than only the callback arguments.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import timber.log.Timber

internal class PlayerStateListener(
    private val exo: ExoPlayer,
    private val playingUi: MutableState<Boolean>,
    private val durationMs: MutableState<Int>,
    private val positionMs: MutableState<Int>,
) : Player.Listener {
    /**
     * playingUi follows the play request rather than actual audio output. While buffering with
     * playWhenReady set it stays true. Once the state is ENDED it is false even if playWhenReady
     * is still set.
     */
    fun syncPlayingUiFromIntent() {
        playingUi.value = exo.playWhenReady && exo.playbackState != Player.STATE_ENDED
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        syncPlayingUiFromIntent()
        if (playing) {
            val uri = exo.currentMediaItem?.localConfiguration?.uri
            if (isNetworkUri(uri)) {
                Timber.tag("HistoryAudio").i(
                    "在线播放：已开始输出 isPlaying=true uriHost=${uri?.host} durationMs=${exo.duration.takeIf { it > 0 && it != C.TIME_UNSET } }",
                )
            } else {
                val p = uri?.path?.takeLast(32)
                Timber.tag("HistoryAudio").i("本地播放：已开始输出 isPlaying=true path=$p")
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
            // Only a positive duration is stored, which also excludes C.TIME_UNSET. While the
            // length is unknown, durationMs keeps its previous value instead of dropping to zero.
            if (d > 0L && d != C.TIME_UNSET) {
                durationMs.value = d.toInt().coerceAtLeast(0)
            }
            syncPlayingUiFromIntent()
            if (isNetworkUri(uri)) {
                Timber.tag("HistoryAudio").i(
                    "在线播放：缓冲完成 STATE_READY durationMs=${durationMs.value} uriHost=${uri?.host}",
                )
            } else if (uri != null) {
                Timber.tag("HistoryAudio").i("本地播放：缓冲完成 STATE_READY durationMs=${durationMs.value}")
            }
        }
        if (playbackState == Player.STATE_BUFFERING && isNetworkUri(uri)) {
            Timber.tag("HistoryAudio").d("在线播放：BUFFERING")
        }
        // On completion the player pauses and rewinds to 0, and positionMs is reset to match. The
        // next play therefore starts from the beginning, and pause clears playWhenReady, so later
        // syncs keep playingUi false.
        if (playbackState == Player.STATE_ENDED) {
            playingUi.value = false
            exo.pause()
            exo.seekTo(0)
            positionMs.value = 0
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val uri = exo.currentMediaItem?.localConfiguration?.uri
        val where = if (isNetworkUri(uri)) "在线播放" else "本地播放"
        Timber.tag("HistoryAudio").e(error, "%s", "$where：失败 ${error.errorCodeName}")
        // Errors leave the media item in place; only the UI flag is cleared.
        playingUi.value = false
    }
}
