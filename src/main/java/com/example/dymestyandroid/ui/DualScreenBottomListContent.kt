/*
 * Renders the self-side list of translated bubbles in a vertically scrolling column, with a
 * provisional bubble for live speech at the end. Playback and capture flags arrive as shared
 * Compose state holders, so this content reads them at draw or click time rather than owning them.
 * The bubble whose id matches the current playback request is shown as speaking, so the highlight
 * follows the TTS controller. Tapping a bubble first stops any running opposite-side or self
 * capture and then queues a manual TTS request for that bubble's text and language.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.DualTtsPlaybackController

internal class DualScreenBottomListContent(
    private val bottomListScroll: ScrollState,
    private val bottomEntries: SnapshotStateList<DualTranslationEntry>,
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
    private val selfEphemeral: MutableState<String>,
    private val selfLang: MutableState<String>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(bottomListScroll)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // playbackState.value is read inside the loop, so a new playback request recomposes
            // the column and moves the speaking highlight to the matching bubble.
            bottomEntries.forEachIndexed { index, entry ->
                val playbackStateValue = playbackState.value
                // A null state, or a request for another bubble, gives false, so at most the
                // entries sharing the requested bubbleId appear as speaking.
                val isBubbleActive = playbackStateValue?.request?.bubbleId == entry.id
                // Keyed on index and text, the log runs when a bubble first appears and again when
                // its text changes or it shifts position, not on every recomposition;
                // isBubbleActive is the value at that moment.
                LaunchedEffect(index, entry.text) {
                    logSelfBubbleRender(index, entry, isBubbleActive)
                }
                // The lambda is cached per entry and the listed dependencies; the MutableState
                // holders are read when it runs, so the recording flags stay current even though
                // they are not keys.
                val onClick = remember(streamer, context, audioManager, ttsController, entry) {
                    {
                        // Both capture checks run before submit, so a tap ends any live capture on
                        // either side before speech is queued, and each stop runs only when its
                        // flag is set.
                        if (oppRecording.value) {
                            stopOppCapture(
                                streamer,
                                context,
                                oppRecordingSessionId,
                                oppRecording,
                                oppStarting,
                                audioManager,
                                originalNotificationVolume,
                            )
                        }
                        if (selfRecording.value) {
                            stopSelfCapture(
                                streamer,
                                context,
                                selfRecordingSessionId,
                                selfRecording,
                                selfStarting,
                                audioManager,
                                originalNotificationVolume,
                            )
                        }
                        // The epoch is read at click time, so the request carries the controller's
                        // current epoch; the entry id serves as both bubbleId and segmentKey, and
                        // manual marks a user tap.
                        ttsController.submit(
                            DualTtsPlaybackController.Request(
                                epoch = ttsController.epoch,
                                bubbleId = entry.id,
                                text = entry.text,
                                language = entry.lang,
                                output = DualTtsPlaybackController.Output.BLUETOOTH_PREFERRED,
                                segmentKey = entry.id,
                                manual = true,
                            ),
                        )
                    }
                }
                // The click handler is attached only to list entries; the provisional bubble below
                // gets none.
                MessageBubble(message = entry, isSpeaking = isBubbleActive, onClick = onClick)
            }
            // Blank or whitespace-only partial text shows nothing; otherwise a fresh entry is
            // built on each recomposition with translated and isFinal false, using the current
            // self language.
            if (selfEphemeral.value.isNotBlank()) {
                MessageBubble(
                    message = DualTranslationEntry(
                        text = selfEphemeral.value,
                        lang = selfLang.value,
                        translated = false,
                        isFinal = false,
                    ),
                )
            }
        }
    }
}
