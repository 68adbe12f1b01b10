/*
 * Renders one message from the opposite speaker as a bubble turned 180 degrees, and plays its text
 * aloud when tapped. The class holds the shared entry list, mic streamer, audio objects and both
 * sides' recording flags by reference. The invoke extension reads the entry at index and compares
 * it with the controller's current request to mark playback. Its tap handler stops any capture
 * still running on either side, then submits a speaker-output request stamped with the
 * controller's current epoch.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.DualTtsPlaybackController
import timber.log.Timber

/**
 * 上方翻译显示区 — 对方消息气泡（翻转180°维持阅读方向）
 */
class DualTopEntryItem(
    private val topEntries: SnapshotStateList<DualTranslationEntry>,
    private val streamer: MicStreamer,
    private val context: Context,
    private val audioManager: AudioManager,
    private val ttsController: DualTtsPlaybackController<AutoTtsPcmClient.PcmStream>,
    private val playbackState: State<DualTtsPlaybackController.State?>,
    private val oppRecording: MutableState<Boolean>,
    private val oppRecordingSessionId: MutableState<Long>,
    private val oppStarting: MutableState<Boolean>,
    private val originalNotificationVolume: MutableState<Int>,
    private val selfRecording: MutableState<Boolean>,
    private val selfRecordingSessionId: MutableState<Long>,
    private val selfStarting: MutableState<Boolean>,
) {
    /**
     * Must run inside a LazyItemScope, and index must be within topEntries or the list access
     * throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = topEntries[index]
        val state = playbackState.value
        // True only when the active request's bubbleId equals this entry's id, so a null state
        // leaves every bubble unmarked.
        val isCurrentEntryPlaying = state?.request?.bubbleId == entry.id

        // 调试：检查上方消息渲染
        LaunchedEffect(index, entry.text) {
            // Logs only when index or text changes, since those are the effect keys, not on every
            // recomposition.
            Timber
                .tag("DualScreen")
                .d("🔍 [渲染] 对方消息气泡: index=$index, text='${entry.text.take(20)}...', playing=$isCurrentEntryPlaying")
        }

        // Top row: rotated 180 degrees to face the opposite side
        val onPlay = remember(
            streamer,
            context,
            audioManager,
            ttsController,
            entry,
        ) {
            {
                // Safety net: stop capture sessions if still running
                if (oppRecording.value) stopOppCapture(
                    streamer,
                    context,
                    oppRecordingSessionId,
                    oppRecording,
                    oppStarting,
                    audioManager,
                    originalNotificationVolume,
                )
                // Runs independently of the opposite-side check, so a session left running on
                // either side is stopped before playback.
                if (selfRecording.value) stopSelfCapture(
                    streamer,
                    context,
                    selfRecordingSessionId,
                    selfRecording,
                    selfStarting,
                    audioManager,
                    originalNotificationVolume,
                )
                // Epoch is read at tap time rather than when the lambda is remembered, so each tap
                // uses the controller's latest value.
                val epoch = ttsController.epoch
                ttsController.submit(
                    DualTtsPlaybackController.Request(
                        epoch,
                        entry.id,
                        entry.text,
                        entry.lang,
                        DualTtsPlaybackController.Output.SPEAKER,
                        entry.id,
                        true,
                    ),
                )
            }
        }
        // The rotation goes through the modifier, so the bubble faces the person across the
        // device.
        MessageBubble(
            entry,
            isCurrentEntryPlaying,
            Modifier.rotate(180f),
            onPlay,
        )
    }
}
