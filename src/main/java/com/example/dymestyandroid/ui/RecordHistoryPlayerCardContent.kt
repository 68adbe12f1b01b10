/*
 * Renders the history-record audio player card: a play/pause button, a waveform progress bar, a
 * playback-speed picker and a row with the current-position and end labels. The class holds the
 * player, a coroutine scope and several MutableState handles supplied by its caller, and its
 * composable invoke reads and writes those states so the caller sees position, scrubbing and speed
 * changes. A tap on the button plays the local file when localReady is set, otherwise a remote URL
 * once urlPlayable is true. Waveform seeks and speed choices go through callbacks that update the
 * shared states and the ExoPlayer directly.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import com.example.dymestyandroid.ui.components.common.AppDropdownMenu
import com.example.dymestyandroid.ui.theme.audioColor3
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The MutableState parameters belong to the caller. This class only reads and assigns their
 * values, so other code observing them recomposes on each change.
 */
internal class RecordHistoryPlayerCardContent(
    private val controlsEnabled: Boolean,
    private val isEditing: Boolean,
    private val localReady: Boolean,
    private val localFilePath: String?,
    private val exo: ExoPlayer,
    private val historyScope: CoroutineScope,
    private val peakNormSourcePath: MutableState<String?>,
    private val peakNormTempPath: MutableState<String?>,
    private val ctx: Context,
    private val remote: String?,
    private val urlPlayable: MutableState<Boolean?>,
    private val downloadKickoffDone: MutableState<Boolean>,
    private val onFirstPlayFromPresignedUrl: () -> Unit,
    private val displayDurationMs: Int,
    private val historyDetailId: Long?,
    private val speed: MutableState<Float>,
    private val playingUi: MutableState<Boolean>,
    private val sourceAmps: MutableState<FloatArray>,
    private val positionMs: MutableState<Int>,
    private val isWaveformScrubbing: MutableState<Boolean>,
    private val formatTimeMs: (Int) -> String,
    private val endLabelDisplayText: String,
) {
    /**
     * Lays out a column between 70 and 80 dp tall: a controls row on top and a time-label row
     * under it.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 70.dp, max = 80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The click lambda is remembered against its inputs and rebuilt when any key
                // changes. speed and playingUi are not keys, but speed is passed or read as a
                // state object at click time, so its current value is still used.
                IconButton(
                    onClick = remember(
                        localReady, localFilePath, exo, historyScope, peakNormSourcePath, peakNormTempPath, ctx,
                        remote, urlPlayable, downloadKickoffDone, onFirstPlayFromPresignedUrl
                    ) {
                        {
                            // The local file wins over the remote URL. If localReady is false and
                            // the URL is not marked playable (urlPlayable null or false), a tap
                            // does nothing.
                            if (localReady) {
                                // With localReady set, localFilePath is taken as non-null. It is
                                // trimmed and turned into an absolute path, resolved against the
                                // working directory when relative, before playback.
                                var path = localFilePath!!.trim()
                                val f = File(path)
                                path = f.absolutePath
                                // A tap toggles playback. It pauses right away if playing;
                                // otherwise it starts local playback in historyScope, since
                                // startLocalPlayback is called inside a coroutine.
                                if (exo.isPlaying) exo.pause()
                                else historyScope.launch {
                                    // The peak-normalization path states and the speed state are
                                    // handed over, so the player's speed matches the label shown.
                                    startLocalPlayback(
                                        path = path,
                                        exo = exo,
                                        peakNormSourcePath = peakNormSourcePath,
                                        peakNormTempPath = peakNormTempPath,
                                        ctx = ctx,
                                        playbackSpeed = speed
                                    )
                                }
                            } else if (remote != null && urlPlayable.value == true) {
                                val u = Uri.parse(remote)
                                // Counts as already loaded only when the player holds an item
                                // whose URI equals the parsed remote URI. This avoids a second
                                // setMediaItem/prepare that would restart the stream from zero.
                                val already = exo.mediaItemCount > 0 && exo.currentMediaItem?.localConfiguration?.uri == u
                                if (exo.isPlaying) {
                                    exo.pause()
                                } else {
                                    // 第一次尝试播放预签名 URL：启动后台下载
                                    if (!downloadKickoffDone.value) {
                                        // The flag is set before the callback runs, so the
                                        // background download starts only on the first play from
                                        // the URL, even if the player is later paused and resumed.
                                        downloadKickoffDone.value = true
                                        Timber.tag("HistoryAudio").d("first play from URL -> start download")
                                        onFirstPlayFromPresignedUrl()
                                    }
                                    // setMediaItem and prepare run only for a new URI; resuming
                                    // the same item keeps its current position.
                                    if (!already) {
                                        Timber.tag("HistoryAudio").d("在线播放：请求起播 setMediaItem+prepare uriHost=${u.host}")
                                        exo.setMediaItem(MediaItem.fromUri(u))
                                        exo.prepare()
                                    }
                                    // Speed is applied on every start from the remote branch, so a
                                    // newly prepared item plays at the chosen rate, for example
                                    // 1.5f.
                                    exo.playbackParameters = PlaybackParameters(speed.value)
                                    exo.play()
                                    Timber.tag("HistoryAudio").d("在线播放：已调用 play() sameItem=$already state=${exo.playbackState} playWhenReady=${exo.playWhenReady}")
                                }
                            }
                        }
                    },
                    modifier = Modifier.size(40.dp),
                    enabled = controlsEnabled && !isEditing
                ) {
                    // The icon gets the same enabled inputs as the button plus the playingUi
                    // state.
                    PlayPauseIcon(controlsEnabled, isEditing, playingUi).invoke()
                }

                // The player argument is null, so the bar drives seeking only through the
                // callbacks below. It shows positionMs against displayDurationMs.
                WaveformProgressBar(
                    sourceAmps = sourceAmps.value,
                    player = null,
                    positionMs = positionMs.value,
                    durationMs = displayDurationMs,
                    playing = playingUi.value,
                    onSeek = remember(historyDetailId, displayDurationMs) {
                        { seekMs ->
                            Timber.tag("HistoryAudio").d(
                                "wave callback onSeek detail=$historyDetailId seekMs=$seekMs beforePos=${positionMs.value} dur=$displayDurationMs playing=${playingUi.value} scrubbing=${isWaveformScrubbing.value}"
                            )
                            // 只更新本地 UI 状态，不向 ExoPlayer 发送 seekTo
                            positionMs.value = seekMs
                        }
                    },
                    customSeek = remember(historyDetailId, exo) {
                        { targetMs: Int ->
                            Timber.tag("HistoryAudio").d(
                                "wave callback customSeekToMs detail=$historyDetailId targetMs=$targetMs exoCurrent=${exo.currentPosition} exoDuration=${exo.duration} playWhenReady=${exo.playWhenReady} isPlaying=${exo.isPlaying}"
                            )
                            // The only callback here that moves ExoPlayer. It converts the Int
                            // milliseconds to Long for seekTo.
                            exo.seekTo(targetMs.toLong())
                        }
                    },
                    onSeekEnd = remember(historyDetailId, displayDurationMs) {
                        { endMs ->
                            Timber.tag("HistoryAudio").d(
                                "wave callback onSeekEnd detail=$historyDetailId endMs=$endMs posNow=${positionMs.value} dur=$displayDurationMs"
                            )
                            // 拖动结束仅记录日志，不直接 seek
                        }
                    },
                    onScrubbingChanged = remember(historyDetailId, displayDurationMs, exo) {
                        { scrubbing ->
                            Timber.tag("HistoryAudio").d(
                                "wave callback onScrubbingChanged detail=$historyDetailId scrubbing=$scrubbing pos=${positionMs.value} dur=$displayDurationMs playing=${playingUi.value} playWhenReady=${exo.playWhenReady} isPlaying=${exo.isPlaying}"
                            )
                            // Shares the drag state with the caller through isWaveformScrubbing.
                            isWaveformScrubbing.value = scrubbing
                        }
                    },
                    modifier = Modifier.weight(1f)
                )

                // The menu starts closed and stays open or closed across recompositions of this
                // card.
                var speedMenuExpanded = remember { mutableStateOf(false) }
                Box(modifier = Modifier.wrapContentSize()) {
                    // The label is formatted to one decimal with the default locale: 1.0f shows as
                    // "1.0X", or "1,0X" in locales with a comma decimal separator.
                    Text(
                        text = "${String.format(Locale.getDefault(), "%.1f", speed.value)}X",
                        modifier = Modifier.noRippleClick { speedMenuExpanded.value = true },
                        color = audioColor3,
                        fontSize = 14.sp
                    )
                    // The labels come from Float.toString, such as "2.0X" and "0.5X". onItemClick
                    // indexes a list in the same order, so index 1 gives 1.5f.
                    AppDropdownMenu(
                        expanded = speedMenuExpanded.value,
                        onDismissRequest = { speedMenuExpanded.value = false },
                        items = listOf(2.0f, 1.5f, 1.0f, 0.5f).map { "${it}X" },
                        onItemClick = remember(exo) {
                            { selectedIndex ->
                                val newSpeed = listOf(2.0f, 1.5f, 1.0f, 0.5f)[selectedIndex]
                                // The shared speed state is updated first, so the label and later
                                // play taps use the new speed, and the running player switches at
                                // once.
                                speed.value = newSpeed
                                exo.playbackParameters = PlaybackParameters(newSpeed)
                            }
                        }
                    )
                }
            }
            // The 56 dp start padding indents the time labels away from the left edge; the two
            // labels sit at opposite ends.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 56.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows positionMs through the caller's formatter, so a waveform onSeek updates
                // this text even before the player moves.
                Text(
                    text = formatTimeMs(positionMs.value),
                    color = textBlack30,
                    fontSize = 14.sp
                )
                // The end label is precomputed by the caller and shown as given.
                Text(
                    text = endLabelDisplayText,
                    color = textBlack30,
                    fontSize = 14.sp
                )
            }
        }
    }
}
