/*
 * Draws the AI chat message list, plus a placeholder bubble while voice input is being
 * transcribed, and while text selection is active it watches raw pointer input so that a tap,
 * rather than a fast drag, hides the selection toolbar. The caller builds ChatListContent with the
 * messages, list state and shared mutable states, then calls it as a composable with the current
 * selection flag. Every message row gets the same edit-dialog states and the toolbar-hiding
 * callback, so an edit started in any row reaches whoever owns those states. A counter bumped on
 * every hide restarts the pointer watcher and is handed to rows as selectionClearKey.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

/**
 * Writes b into the state, so composables that read it recompose.
 */
private fun MutableState<Boolean>.setBool(b: Boolean) {
    value = b
}

/**
 * Holds the data for one render; the three edit states and voiceHoldVisualState belong to the
 * caller and are only passed down or read here.
 */
internal class ChatListContent(
    private val listState: LazyListState,
    private val uiMessages: List<ChatBubbleUi>,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val chatTypeArg: String,
    private val recordingServerIdArg: Long,
    private val activeSessionId: String,
    private val lastAssistantIndex: Int,
    private val viewModel: AiChatViewModel,
    private val editUserMessageIdState: MutableState<Long?>,
    private val editInitialTextState: MutableState<String>,
    private val editDialogVisibleState: MutableState<Boolean>,
    private val voiceHoldVisualState: MutableState<VoiceHoldVisual>,
) {
    /**
     * When selectionActive is false no pointer watcher is attached and the user can scroll; when
     * true, user scrolling is turned off and taps are watched.
     */
    @Composable
    operator fun invoke(
        selectionActive: Boolean,
    ) {
        val toolBar = LocalTextToolbar.current
        val viewCfg = LocalViewConfiguration.current
        // Remembered across recompositions; its value is both the pointerInput key and the rows'
        // selectionClearKey, so each increment restarts the watcher.
        val selectModGeneration = remember { mutableIntStateOf(0) }
        /** 隐藏选区工具栏并递增代数，使下方 pointerInput 以新 key 重启。 */
        val hideSelectToolbarRef = remember(toolBar) {
            {
                toolBar.hide()
                selectModGeneration.intValue += 1
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (selectionActive) {
                        // Keyed on the generation, so after each hide the gesture coroutine starts
                        // over with new state.
                        Modifier.pointerInput(selectModGeneration.intValue) {
                            awaitEachGesture {
                                // A new tracker is made when the gesture block starts; since the
                                // loop below never returns, it keeps gathering samples until the
                                // coroutine is restarted or selection ends.
                                val tracker = VelocityTracker()
                                while (true) {
                                    // The Initial pass sees events before the selectable text
                                    // below and consumes nothing, so those children still receive
                                    // the same input.
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    event.changes.forEach { change ->
                                        if (change.changedToUp()) {
                                            // Velocity is read before this release is sampled, so
                                            // it reflects only the motion while the pointer was
                                            // down.
                                            val v = tracker.calculateVelocity()
                                            // Only touch pointers can count as a drag: the squared
                                            // speed is compared with the squared minimum touch
                                            // target width value, so with a width value of 48 a
                                            // release faster than 48 pixels per second keeps the
                                            // toolbar. Mouse or stylus releases always hide it.
                                            val dragged = change.type == PointerType.Touch &&
                                                (v.y * v.y + v.x * v.x) >
                                                viewCfg.minimumTouchTargetSize.width.value *
                                                viewCfg.minimumTouchTargetSize.width.value
                                            if (!dragged) {
                                                hideSelectToolbarRef()
                                            }
                                        }
                                        // Samples are added only while the pointer is down, which
                                        // keeps the lifted position out of the tracker.
                                        if (change.pressed) {
                                            // The tracker gets the absolute position of each
                                            // sample.
                                            tracker.addPosition(change.uptimeMillis, change.position)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            AppLazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                userScrollEnabled = !selectionActive,
            ) {
                // Each row's key is its stableKey, so rows keep their state when messages are
                // inserted or reordered; contentType is null for every row, so all rows share one
                // type.
                items(
                    count = uiMessages.size,
                    key = { uiMessages[it].stableKey },
                    contentType = { null },
                ) { idx ->
                    AiChatMessageItem(
                        items = uiMessages,
                        index = idx,
                        uiMessages = uiMessages,
                        selectionActive = selectionActive,
                        clearAssistantTextSelection = hideSelectToolbarRef,
                        lastAssistantIndex = lastAssistantIndex,
                        context = context,
                        chatTypeArg = chatTypeArg,
                        recordingServerIdArg = recordingServerIdArg,
                        activeSessionId = activeSessionId,
                        viewModel = viewModel,
                        clipboard = clipboard,
                        editUserMessageId = editUserMessageIdState,
                        editInitialText = editInitialTextState,
                        editDialogVisible = editDialogVisibleState,
                        selectionClearKey = selectModGeneration,
                    )
                }
                // 语音转写中的占位项，使用固定 key
                if (voiceHoldVisualState.value.sttLoading) {
                    // Appended after all messages only while sttLoading is true, and dropped once
                    // it turns false.
                    item(key = "pending_voice_stt") {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            // End-aligned bubble at 92% of the row width in the primaryContainer
                            // colour.
                            Column(
                                modifier = Modifier
                                    .padding(vertical = 4.dp)
                                    .fillMaxWidth(0.92f)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(MaterialTheme.colorScheme.primaryContainer)
                                    .padding(12.dp),
                                horizontalAlignment = Alignment.End,
                            ) {
                                Text(
                                    text = "语音转换中…",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
