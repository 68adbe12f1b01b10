/*
 * Renders the AI chat message list and hosts the chat-session side sheet, with every user action
 * forwarded to AiChatViewModel. ChatBody places the bubbles in a lazy column inside a Box. While
 * text is selected, that Box watches raw pointer events and turns a short tap into a selection
 * exit. Per-bubble state such as the editing, regenerating and speak-loading indices arrives as
 * MutableState, so each row can write it directly. The exit counter lives in ChatBody and reaches
 * every row. The side-sheet host wraps view-model calls in remembered lambdas, and sending clears
 * focus before it submits the trimmed text.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.PageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

@Composable
private fun ChatBody(
    messages: List<ChatBubbleUi>,
    listState: LazyListState,
    selectionActive: Boolean,
    viewModel: AiChatViewModel,
    clipboardManager: ClipboardManager,
    context: Context,
    userName: String,
    userId: Long,
    assistantName: String,
    speakingBubbleIndex: Int,
    regeneratingBubbleIndex: MutableState<Int?>,
    speakLoadingBubbleIndex: MutableState<Int?>,
    editingBubbleIndex: MutableState<Int?>,
    voiceHoldState: MutableState<VoiceHoldVisual>,
) {
    val textToolbar = LocalTextToolbar.current
    val viewConfig = LocalViewConfiguration.current
    // The counter's value carries no meaning, only its change does. It keys the pointerInput
    // below, so each increment restarts the tap detector. It is also passed to every
    // ChatBubbleRow, which lets rows react to the same exit signal.
    var exitSelectionOnWindowChrome by remember { mutableIntStateOf(0) }
    // This one callback serves both the tap-outside path here and the rows' copy-success path, so
    // both exit selection the same way.
    val onTapToExitSelection: () -> Unit = {
        textToolbar.hide()
        exitSelectionOnWindowChrome++
    }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .then(
                    if (selectionActive) {
                        // While text is selected, a short tap (within touch slop) hides the toolbar
                        // and bumps the counter, which restarts this detector.
                        Modifier.pointerInput(exitSelectionOnWindowChrome) {
                            // These locals live inside the pointerInput block, so a restart caused
                            // by a counter change starts them fresh with no down position.
                            var downPos: Offset? = null
                            var consumed = false
                            awaitPointerEventScope {
                                while (true) {
                                    // Reading on the Initial pass lets this Box see each event
                                    // before the bubble rows do. No change is consumed here, so
                                    // the rows' own selection handling still gets the gesture.
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    val pressedChanges = event.changes.filter { it.pressed }
                                    when (event.type) {
                                        PointerEventType.Press -> {
                                            consumed = false
                                            // A down position is recorded only for a single-finger
                                            // press. With two or more pressed pointers it is set
                                            // to null, so a pinch or multi-finger touch can never
                                            // count as a tap.
                                            downPos =
                                                if (pressedChanges.size == 1) {
                                                    pressedChanges.single().position
                                                } else {
                                                    null
                                                }
                                        }
                                        // Exit is handled like Release, so a pointer that leaves
                                        // the Box can also end a tap.
                                        PointerEventType.Release, PointerEventType.Exit -> {
                                            val start = downPos
                                            val end = event.changes.firstOrNull()?.position
                                            // This only counts as a tap when all fingers are up
                                            // and the pointer moved no farther than touch slop.
                                            // For example, a press at (100, 200) and a release at
                                            // (104, 203) are 5 px apart, which is a tap if the
                                            // slop is 8 px. A release at (100, 230) is a drag and
                                            // leaves the selection alone.
                                            val wasSelectionExitTapCandidate =
                                                !consumed &&
                                                    pressedChanges.isEmpty() &&
                                                    start != null &&
                                                    end != null &&
                                                    (end - start).getDistance() <= viewConfig.touchSlop
                                            if (wasSelectionExitTapCandidate) {
                                                onTapToExitSelection()
                                                // Setting consumed stops a Release followed by an
                                                // Exit in the same gesture from firing the exit
                                                // twice. It is reset only on the next Press.
                                                consumed = true
                                            }
                                            // The down position is kept while any finger is still
                                            // pressed and cleared once all are up.
                                            if (pressedChanges.isEmpty()) {
                                                downPos = null
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrolling is turned off while text is selected, so drags inside the list do not scroll
        // it during a selection.
        AppLazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding =
                PaddingValues(
                    start = 12.dp,
                    top = PageContentTopSpacing,
                    end = 12.dp,
                    bottom = PageContentBottomPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
            userScrollEnabled = !selectionActive,
        ) {
            // Keying items by stableKey ties each row's remembered menu-expanded flag to its
            // message, not to its position in the list. The index passed to the row is found by
            // equality lookup in messages.
            items(messages, key = { it.stableKey }) { bubble ->
                var bubbleMenuExpanded by remember { mutableStateOf(false) }
                ChatBubbleRow(
                    bubble = bubble,
                    index = messages.indexOf(bubble),
                    selectionActive = selectionActive,
                    viewModel = viewModel,
                    userName = userName,
                    userId = userId,
                    assistantName = assistantName,
                    speakingBubbleIndex = speakingBubbleIndex,
                    regeneratingBubbleIndex = regeneratingBubbleIndex,
                    speakLoadingBubbleIndex = speakLoadingBubbleIndex,
                    editingBubbleIndex = editingBubbleIndex,
                    clipboardManager = clipboardManager,
                    context = context,
                    exitSelectionOnWindowChrome = exitSelectionOnWindowChrome,
                    onExitSelectionAfterCopySuccess = onTapToExitSelection,
                    menuExpanded = bubbleMenuExpanded,
                    onMenuExpandedChange = { bubbleMenuExpanded = it },
                )
            }
            // While speech-to-text is loading, a placeholder bubble is added after all messages
            // under a fixed key, so it keeps its identity until loading ends.
            if (voiceHoldState.value.sttLoading) {
                item(key = "pending_voice_stt") {
                    PendingVoiceSttBubble()
                }
            }
        }
    }
}

private fun sendMessageFromInput(
    focusManager: FocusManager,
    viewModel: AiChatViewModel,
    text: String,
) {
    // Focus is cleared before submitting, so the input field gives up focus before the view model
    // handles the send.
    focusManager.clearFocus()
    viewModel.submitSend(text.trim(), null)
}

@Composable
private fun AiChatSessionSideSheetHost(
    overlayActive: Boolean,
    chatSessions: List<SessionList>,
    sessionsLoading: Boolean,
    viewModel: AiChatViewModel,
) {
    // Each callback is remembered against viewModel, so the side sheet gets the same lambda
    // instances on every recomposition. New ones are made only when the view model changes.
    val closeSideSheet =
        remember(viewModel) {
            {
                viewModel.onSideSheetExpanded(false)
            }
        }
    val renameSessionFromSideSheet =
        remember(viewModel) {
            { item: SessionList, newTitle: String ->
                viewModel.renameSession(item, newTitle)
            }
        }
    val deleteSessionFromSideSheet =
        remember(viewModel) {
            { items: List<SessionList> ->
                viewModel.deleteSessions(items)
            }
        }
    val openSessionFromSideSheet =
        remember(viewModel) {
            { item: SessionList ->
                viewModel.openSession(item)
            }
        }
    // A zIndex of 800 draws the side sheet above its siblings in the same parent layout.
    AiChatSessionsSideSheet(
        modifier = Modifier.fillMaxSize().zIndex(800f),
        overlayActive = overlayActive,
        onCloseSideSheet = closeSideSheet,
        chatSessions = chatSessions,
        isSessionsLoading = sessionsLoading,
        onRenameSession = renameSessionFromSideSheet,
        onDeleteSession = deleteSessionFromSideSheet,
        onOpenSession = openSessionFromSideSheet,
    )
}
