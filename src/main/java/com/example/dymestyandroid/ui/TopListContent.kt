/*
 * Renders the top message list with reverseLayout set, so the first entry sits at the bottom and
 * later items stack upward. Each entry in topEntries becomes one row drawn by DualTopEntryItem,
 * which gets the shared recording flags, session ids, playback state and audio objects. When the
 * opposite side's live text is not blank, one extra bubble is added after the entries and so shows
 * at the top. This class only passes state through and picks item keys.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.DualTtsPlaybackController

/**
 * Besides topEntries, this class itself reads only oppEphemeral and oppLang. The recording,
 * session and volume states are handed unchanged to each row.
 */
internal class TopListContent(
    private val topListScroll: LazyListState,
    private val playbackState: State<DualTtsPlaybackController.State?>,
    private val streamer: MicStreamer,
    private val context: Context,
    private val audioManager: AudioManager,
    private val ttsController: DualTtsPlaybackController<AutoTtsPcmClient.PcmStream>,
    private val oppLang: MutableState<String>,
    private val topEntries: SnapshotStateList<DualTranslationEntry>,
    private val oppRecording: MutableState<Boolean>,
    private val oppRecordingSessionId: MutableState<Long>,
    private val oppStarting: MutableState<Boolean>,
    private val originalNotificationVolume: MutableState<Int>,
    private val selfRecording: MutableState<Boolean>,
    private val selfRecordingSessionId: MutableState<Long>,
    private val selfStarting: MutableState<Boolean>,
    private val oppEphemeral: MutableState<String>,
) {
    @Composable
    fun BoxScope.invoke() {
        // The content lambda is rebuilt only when one of the six remember keys changes.
        // topEntries, the recording states and oppEphemeral are not keys, and they are read
        // through their state objects inside the lambda.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            state = topListScroll,
            reverseLayout = true,
            content = remember(playbackState, streamer, context, audioManager, ttsController, oppLang) {
                {
                    // For example, index 2 with streamIndex 5 and segmentId 7 gives top_2_5_7
                    // followed by the text hash. Because the index is part of the key, keys stay
                    // unique even when other fields repeat. Adding an entry at the front changes
                    // every later key.
                    items(
                        topEntries.size,
                        key = { i ->
                            // key 带内容哈希，文本变化时 key 随之变化。
                            val e = topEntries[i]
                            "top_${i}_${e.streamIndex}_${e.segmentId}_${e.text.hashCode()}"
                        },
                    ) { index ->
                        with(
                            DualTopEntryItem(
                                topEntries = topEntries,
                                streamer = streamer,
                                context = context,
                                audioManager = audioManager,
                                ttsController = ttsController,
                                playbackState = playbackState,
                                oppRecording = oppRecording,
                                oppRecordingSessionId = oppRecordingSessionId,
                                oppStarting = oppStarting,
                                originalNotificationVolume = originalNotificationVolume,
                                selfRecording = selfRecording,
                                selfRecordingSessionId = selfRecordingSessionId,
                                selfStarting = selfStarting,
                            )
                        ) { invoke(index) }
                    }

                    // 对端录音中的临时文本，非空时追加一条气泡
                    if (oppEphemeral.value.isNotBlank()) {
                        // The fixed key keeps this item's identity while its text changes, unlike
                        // the entry keys above, which change with the text.
                        item(key = "opp_ephemeral") {
                            // The state objects are passed, not their values, so the bubble reads
                            // the latest text and language when it composes.
                            with(OppEphemeralBubble(oppEphemeral, oppLang)) { invoke() }
                        }
                    }
                }
            },
        )
    }
}
