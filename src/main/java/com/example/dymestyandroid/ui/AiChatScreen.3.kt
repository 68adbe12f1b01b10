/*
 * Lays out the AI chat screen body inside a scaffold: a message area above a bottom input section,
 * with a voice-recording overlay stacked over both. The message area shows exactly one of four
 * views, checked in priority order: the open-failure text, a loading spinner, quick-prompt cards
 * for an empty chat, or the message list. Every changing value is hoisted to the caller and
 * arrives either as a plain value or as a State or MutableState holder, which this code reads and
 * writes only through helper functions. User actions go to AiChatViewModel. The overlay writes its
 * offset into overlayOffsetState and the input section reads it back, so both must be given the
 * same holder.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.assistant.AiChatQuickPromptCards
import com.example.dymestyandroid.ui.components.common.TextSelectionScrollGate
import com.example.dymestyandroid.ui.components.common.VoiceHoldRecordingOverlay
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.viewmodel.AiChatUiState
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

/**
 * Keeps no remembered state of its own, so it recomposes from whatever the caller passes.
 * inputText and voiceMode are snapshots for this composition, while the MutableState parameters
 * are shared holders that child callbacks write back into.
 */
@Composable
@Suppress("LongParameterList", "LongMethod")
internal fun AiChatScaffoldContent(
    showOpenFailed: Boolean,
    inputEnabled: Boolean,
    voiceMode: Boolean,
    model: AiChatViewModel,
    manager: FocusManager,
    voiceModeState: MutableState<Boolean>,
    inputText: String,
    context: Context,
    sessionId: String,
    recordId: Long,
    sessionTitle: String,
    isLoadingMessages: Boolean,
    messages: List<AiChatMessageUi>,
    uiState: State<AiChatUiState>,
    voiceHoldState: MutableState<VoiceHoldVisual>,
    listState: LazyListState,
    clipboardManager: ClipboardManager,
    position: Int,
    messageActionState: MutableState<LongPressMessageAction?>,
    actionMenuVisibleState: MutableState<Boolean>,
    actionTargetMessageState: MutableState<AiChatMessageUi?>,
    overlayOffsetState: MutableState<Pair<Float, Float>>,
    innerPadding: PaddingValues,
) {
    // The layout direction is needed so the scaffold's start and end insets resolve to the correct
    // physical left and right sides in right-to-left layouts.
    val direction = LocalLayoutDirection.current
    // Scaffold padding without the bottom inset
    val paddingAdjusted = PaddingValues(
        innerPadding.calculateLeftPadding(direction),
        innerPadding.calculateTopPadding(),
        innerPadding.calculateRightPadding(direction),
        0.dp,
    )
    // The outer box fills the screen without padding and only hosts the padded box.
    Box(modifier = Modifier.fillMaxSize()) {
        // This box stacks the chat column and the recording overlay. The overlay is added last and
        // also has zIndex 48f, so it draws above both the message area and the input section.
        Box(
            modifier = Modifier
                .padding(paddingAdjusted)
                .fillMaxSize()
                .background(Color.Transparent),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // weight(1f) gives the message area all the height left after the input section is
                // measured, which keeps the input pinned to the bottom of the column.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // The branches are tested from top to bottom and the first match wins. For
                    // example, with showOpenFailed and isLoadingMessages both true, only the
                    // failure text is shown.
                    when {
                        showOpenFailed -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = stringResource(R.string.record_detail_ai_chat_open_failed),
                                    color = TextPrimary,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                        // Loading applies only when opening did not fail.
                        isLoadingMessages -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator(color = PrimaryBlue)
                                    Spacer(modifier = Modifier.height(AppDimens.componentGap))
                                    Text(
                                        text = stringResource(R.string.common_loading),
                                        color = TextSecondary,
                                        fontSize = 14.sp,
                                    )
                                }
                            }
                        }
                        // The quick-prompt cards need all three conditions: no messages, no
                        // streaming reply, and no speech-to-text in progress. With an empty list
                        // but streaming true, this branch is skipped and the list branch below is
                        // used instead.
                        messages.isEmpty() && !readUiState(uiState).streaming && !readVoiceHold(voiceHoldState).sttLoading -> {
                            // The tapped card's index is forwarded to onQuickPromptClick together
                            // with the session id, record id and title.
                            AiChatQuickPromptCards(
                                onPromptClick = { index ->
                                    onQuickPromptClick(context, model, sessionId, recordId, sessionTitle, index)
                                },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            )
                        }
                        else -> {
                            // TextSelectionScrollGate supplies the selectionActive flag, which is
                            // passed through to buildChatContent along with the shared action-menu
                            // and voice-hold holders.
                            TextSelectionScrollGate { selectionActive ->
                                buildChatContent(
                                    listState = listState,
                                    messages = messages,
                                    clipboardManager = clipboardManager,
                                    context = context,
                                    sessionId = sessionId,
                                    recordId = recordId,
                                    sessionTitle = sessionTitle,
                                    position = position,
                                    model = model,
                                    messageActionState = messageActionState,
                                    actionMenuVisibleState = actionMenuVisibleState,
                                    actionTargetMessageState = actionTargetMessageState,
                                    voiceHoldState = voiceHoldState,
                                    selectionActive = selectionActive,
                                )
                            }
                        }
                    }
                }
                // The input section is dropped entirely when opening failed, so no send, stop or
                // voice action is available. The weighted message area then takes the full height.
                if (!showOpenFailed) {
                    // onSend passes the inputText captured in this composition. Voice results are
                    // sent with submitSend using skipQuote = true and a null second argument.
                    // Logging events go to logAiChatPageEvent with the session context. Both
                    // overlay offsets are read from the same holder the overlay writes into.
                    AiChatBottomInputSection(
                        voiceMode = voiceMode,
                        onVoiceModeChange = { newVal ->
                            model.onVoiceInputModeChange(newVal)
                            if (newVal) {
                                // Focus is cleared only when switching into voice input, which
                                // moves focus away from the text field. Switching back to text
                                // leaves focus as it is.
                                manager.clearFocus()
                                setVoiceMode(voiceModeState, false)
                            }
                        },
                        inputText = inputText,
                        onInputTextChange = model::onInputTextChange,
                        onVoiceModeStateChange = { setVoiceMode(voiceModeState, it) },
                        inputEnabled = inputEnabled,
                        onSend = { clearFocusAndSend(manager, model, inputText) },
                        onStop = model::stopStreamingGeneration,
                        onVoiceHoldChange = { setVoiceHold(voiceHoldState, it) },
                        onVoiceCommit = { content -> model.submitSend(content, null, skipQuote = true) },
                        onVoiceCancel = {},
                        onLogEvent = { eventName, params, status -> logAiChatPageEvent(context, sessionId, recordId, sessionTitle, eventName, status, extra = params) },
                        voiceHoldVisual = readVoiceHold(voiceHoldState),
                        overlayOffsetX = readOverlayOffset(overlayOffsetState).first,
                        overlayOffsetY = readOverlayOffset(overlayOffsetState).second,
                    )
                }
            }
            // Voice recording overlay drawn above the chat content
            VoiceHoldRecordingOverlay(
                visual = readVoiceHold(voiceHoldState),
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(48f),
                onOverlayOffset = { ox, oy -> setOverlayOffset(overlayOffsetState, ox to oy) },
            )
        }
    }
}
