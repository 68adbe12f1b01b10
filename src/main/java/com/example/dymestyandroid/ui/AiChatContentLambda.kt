/*
 * Builds the AI chat screen body as an object whose invoke is called with the scaffold's inner
 * padding. The main area shows exactly one of four states, tested in order: an open-failure
 * message, a loading spinner, quick prompt cards, or the message list. Below it, unless bootstrap
 * failed, the bottom input section is wired to the view model and to analytics through remembered
 * lambdas. A voice recording overlay is drawn over everything inside the padded area. The overlay
 * and the input section share voiceHoldVisual and cancelHitBand: the overlay writes the band and
 * the input section reads it back.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.assistant.AiChatQuickPromptCards
import com.example.dymestyandroid.ui.components.common.TextSelectionScrollGate
import com.example.dymestyandroid.ui.components.common.VoiceHoldRecordingOverlay
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

/**
 * Plain values such as inputText, uiMessages and the flags are fixed for one instance, so a caller
 * needs a new instance to show changed values. The MutableState holders are shared with the caller
 * and are both read and written here.
 */
internal class AiChatContentLambda(
    private val bootstrapFailed: Boolean,
    private val assistantOutputActive: Boolean,
    private val voiceInputMode: Boolean,
    private val viewModel: AiChatViewModel,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val keepBottomByInputFocus: MutableState<Boolean>,
    private val inputText: String,
    private val context: android.content.Context,
    private val chatTypeArg: String,
    private val recordingServerIdArg: Long,
    private val activeSessionId: String,
    private val snackbarHostState: SnackbarHostState,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val sessionContentLoading: Boolean,
    private val uiMessages: List<ChatBubbleUi>,
    private val uiState: State<com.example.dymestyandroid.ui.viewmodel.AiChatUiState>,
    private val voiceHoldVisual: MutableState<VoiceHoldVisual>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
    private val lastAssistantIndex: Int,
    private val editUserMessageId: MutableState<Long?>,
    private val editInitialText: MutableState<String>,
    private val editDialogVisible: MutableState<Boolean>,
    private val cancelHitBand: MutableState<Pair<Float, Float>>,
) {

    /**
     * Renders the whole chat body; innerPadding is expected to be the scaffold's content padding.
     */
    @Composable
    operator fun invoke(innerPadding: androidx.compose.foundation.layout.PaddingValues) {
        // The layout direction is needed because calculateLeftPadding and calculateRightPadding
        // take it as an argument.
        val direction = androidx.compose.ui.platform.LocalLayoutDirection.current
        // Only the start, top and end insets of the scaffold are applied; bottom is zero.
        val contentPadding =
            androidx.compose.foundation.layout.PaddingValues(
                start = innerPadding.calculateLeftPadding(direction),
                top = innerPadding.calculateTopPadding(),
                end = innerPadding.calculateRightPadding(direction),
                bottom = 0.dp,
            )
        // The outer Box adds no padding. The padded Box inside it holds both the column and the
        // overlay, so the overlay is inset by the same padding.
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier =
                    Modifier
                        .padding(contentPadding)
                        .fillMaxSize()
                        .background(backgroundPrimary),
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the message area whatever height the bottom input section
                    // leaves, so the input stays pinned to the bottom of the column.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                    ) {
                        // Branch order decides precedence: if bootstrapFailed and
                        // sessionContentLoading are both true, only the failure text is shown.
                        when {
                            // Only a static message is shown here, and the input section below is
                            // also skipped, so this state offers no way to send.
                            bootstrapFailed -> {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        stringResource(R.string.record_detail_ai_chat_open_failed),
                                        color = textPrimary,
                                        fontSize = 15.sp,
                                    )
                                }
                            }

                            // A spinner with a loading label is centred while session content
                            // loads, replacing both the prompt cards and the list.
                            sessionContentLoading -> {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        CircularProgressIndicator(color = primaryBlue)
                                        Spacer(modifier = Modifier.height(12.dp))
                                        Text(
                                            stringResource(R.string.common_loading),
                                            color = textSecondary,
                                            fontSize = 14.sp,
                                        )
                                    }
                                }
                            }

                            // Prompt cards need all three conditions: no messages, no streaming
                            // and no speech-to-text loading. While the first reply streams or a
                            // transcript is still loading, the list branch renders even though
                            // uiMessages is empty.
                            uiMessages.isEmpty() && !uiState.value.streaming && !voiceHoldVisual.value.sttLoading -> {
                                // The click lambda is rebuilt only when one of its keys changes,
                                // so a prompt click always reports the current session id and chat
                                // type.
                                val onPromptClick =
                                    remember(
                                        context,
                                        chatTypeArg,
                                        recordingServerIdArg,
                                        activeSessionId,
                                        viewModel,
                                    ) {
                                        { promptIndex: Int ->
                                            onQuickPromptClick(
                                                context,
                                                viewModel,
                                                chatTypeArg,
                                                recordingServerIdArg,
                                                activeSessionId,
                                                promptIndex,
                                            )
                                        }
                                    }
                                // Prompt cards take the full area, with 12 dp horizontal and 8 dp
                                // vertical padding.
                                AiChatQuickPromptCards(
                                    onPromptClick = onPromptClick,
                                    modifier =
                                        Modifier
                                            .fillMaxSize()
                                            .padding(horizontal = 12.dp, vertical = 8.dp),
                                )
                            }

                            else -> {
                                // The gate passes a selectionActive flag into the lambda that
                                // ChatListContent returns. The edit-dialog and voice-visual state
                                // holders go in as holders, so the list can write to them.
                                TextSelectionScrollGate(
                                    content = { selectionActive ->
                                        ChatListContent(
                                            listState = listState,
                                            uiMessages = uiMessages,
                                            clipboard = clipboard,
                                            context = context,
                                            chatTypeArg = chatTypeArg,
                                            recordingServerIdArg = recordingServerIdArg,
                                            activeSessionId = activeSessionId,
                                            lastAssistantIndex = lastAssistantIndex,
                                            viewModel = viewModel,
                                            editUserMessageIdState = editUserMessageId,
                                            editInitialTextState = editInitialText,
                                            editDialogVisibleState = editDialogVisible,
                                            voiceHoldVisualState = voiceHoldVisual,
                                        )(selectionActive)
                                    },
                                )
                            }
                        }
                    }
                    // The input section is composed only while bootstrap has not failed.
                    if (!bootstrapFailed) {
                        // Turning voice mode on clears text focus and resets
                        // keepBottomByInputFocus. Turning it off only notifies the view model.
                        val onVoiceInputModeChange =
                            remember(viewModel, focusManager, keepBottomByInputFocus) {
                                { enabled: Boolean ->
                                    viewModel.onVoiceInputModeChange(enabled)
                                    if (enabled) {
                                        focusManager.clearFocus()
                                        keepBottomByInputFocus.value = false
                                    }
                                }
                            }
                        val onInputTextChange =
                            remember(viewModel) {
                                { value: String -> viewModel.onInputTextChange(value) }
                            }
                        // Text-field focus changes go straight into keepBottomByInputFocus, the
                        // same holder the voice-mode toggle resets.
                        val onKeepBottomChange =
                            remember(keepBottomByInputFocus) {
                                { keep: Boolean -> keepBottomByInputFocus.value = keep }
                            }
                        // inputText is a remember key, so the lambda is rebuilt on each text
                        // change and always sends the current text. The text is trimmed first, for
                        // example "  hi " is sent as "hi", and focus is cleared before sending.
                        val onSend =
                            remember(focusManager, viewModel, inputText) {
                                {
                                    focusManager.clearFocus()
                                    viewModel.submitSend(inputText.trim(), null)
                                }
                            }
                        // Stops the reply that is generating; the input section gets this as
                        // onStopGeneration.
                        val onStop =
                            remember(viewModel) {
                                { viewModel.stopStreamingGeneration() }
                            }
                        // Has no keys because it writes to the captured holder, which the overlay
                        // and the chat list both read.
                        val onVoiceHoldVisualChange =
                            remember {
                                { next: VoiceHoldVisual -> voiceHoldVisual.value = next }
                            }
                        // Voice transcripts are sent without trimming and without clearing focus,
                        // with a third argument true that the keyboard send path leaves out.
                        val onSubmitText =
                            remember(viewModel) {
                                { text: String -> viewModel.submitSend(text, null, true) }
                            }
                        // A stable empty lambda, so nothing happens when a voice hold starts.
                        val onNoop = remember { {} }
                        // Adapts the input section's analytics callback to logAiChatPageEvent. The
                        // numeric ui argument becomes value, and the session context comes from
                        // the remember keys.
                        val onLogEvent =
                            remember(context, chatTypeArg, recordingServerIdArg, activeSessionId) {
                                { action: String, extra: Map<String, String>?, ui: Int ->
                                    logAiChatPageEvent(
                                        context = context,
                                        chatType = chatTypeArg,
                                        recordingServerId = recordingServerIdArg,
                                        sessionId = activeSessionId,
                                        action = action,
                                        value = ui,
                                        extras = extra,
                                    )
                                }
                            }
                        // assistantOutputActive, not uiState streaming, decides whether the
                        // section is in its generating state. The overlay state and the cancel
                        // band are read from the shared holders at each composition.
                        AiChatBottomInputSection(
                            voiceInputMode = voiceInputMode,
                            onVoiceInputModeChange = onVoiceInputModeChange,
                            inputText = inputText,
                            onInputTextChange = onInputTextChange,
                            onTextInputFocusChanged = onKeepBottomChange,
                            assistantGenerating = assistantOutputActive,
                            onSendFromIme = onSend,
                            onStopGeneration = onStop,
                            onVoiceHoldVisualChange = onVoiceHoldVisualChange,
                            onSubmitVoiceTranscript = onSubmitText,
                            onVoiceHoldStart = onNoop,
                            onAiChatAnalytics = onLogEvent,
                            voiceOverlayState = voiceHoldVisual.value,
                            cancelHitTopPx = cancelHitBand.value.first,
                            cancelHitBottomPx = cancelHitBand.value.second,
                            snackbarHostState = snackbarHostState,
                            scope = scope,
                        )
                    }
                }
                // Reading voiceHoldVisual here recomposes the overlay whenever the input section
                // posts a new visual state.
                val visual = voiceHoldVisual.value
                // Reports the left and right edges of the cancel area as a pair. The input section
                // reads them back as cancelHitTopPx and cancelHitBottomPx.
                val onCancelHitBandChange =
                    remember {
                        { l: Float, r: Float -> cancelHitBand.value = l to r }
                    }
                // zIndex 48 draws the overlay above the column, its earlier sibling in the same
                // Box. It fills the padded area so the cancel band it reports matches what the
                // input section hit-tests.
                VoiceHoldRecordingOverlay(
                    visual = visual,
                    onCancelHitBandInWindow = onCancelHitBandChange,
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(48f),
                )
            }
        }
    }
}
