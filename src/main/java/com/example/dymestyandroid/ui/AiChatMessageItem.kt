/*
 * Draws one LazyColumn item as either a user bubble or an assistant bubble, choosing by the
 * message's role compared case-insensitively with "user". The user branch keeps a per-message menu
 * flag and the bubble's anchor bounds, opens the menu on long press and passes both to
 * AiChatMenuContent. The assistant branch builds its suggestion, copy and regenerate callbacks
 * from SuggestionClickHandler, CopyBubbleAction and RegenerateMessageAction. The edit state and
 * the selection-clear counter come from the caller, so every item shares them.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import com.example.dymestyandroid.ui.components.common.rememberAnchorBoundsInWindow
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

/**
 * Renders a single chat message in the LazyColumn: a user bubble with its
 * long-press menu, or an assistant bubble with suggestion, copy and
 * regenerate actions.
 */
@Composable
internal fun LazyItemScope.AiChatMessageItem(
    items: List<ChatBubbleUi>,
    index: Int,
    uiMessages: List<ChatBubbleUi>,
    selectionActive: Boolean,
    clearAssistantTextSelection: () -> Unit,
    lastAssistantIndex: Int,
    context: Context,
    chatTypeArg: String,
    recordingServerIdArg: Long,
    activeSessionId: String,
    viewModel: AiChatViewModel,
    clipboard: ClipboardManager,
    editUserMessageId: MutableState<Long?>,
    editInitialText: MutableState<String>,
    editDialogVisible: MutableState<Boolean>,
    selectionClearKey: MutableIntState,
) {
    val message = items[index]
    // The item is looked up again by stableKey because index points into items, while
    // lastAssistantIndex is compared against positions in uiMessages.
    val msgIdx = uiMessages.indexOfFirst { it.stableKey == message.stableKey }
    if (message.role.equals("user", ignoreCase = true)) {
        val userMessageBubbleKey = message.stableKey
        // Keying on stableKey keeps a menu flag from carrying over when this slot is reused for a
        // different message.
        val showSaveMenu = remember(userMessageBubbleKey) { mutableStateOf(false) }
        val (anchorBoundsInRoot, anchorMod) = rememberAnchorBoundsInWindow()
        val displayText = message.content

        UserChatBubble(
            text = displayText,
            modifier     = with(UiUtil) {
                Modifier.then(anchorMod).noRippleCombinedClick(
                    onLongClick = remember(showSaveMenu, selectionActive, clearAssistantTextSelection) {
                        {
                            // A long press does nothing while assistant text is selected.
                            // Otherwise it clears any selection before opening the menu, so the
                            // menu and a selection are never on screen together.
                            if (!selectionActive) {
                                clearAssistantTextSelection()
                                showSaveMenu.value = true
                            }
                        }
                    },
                    onClick = remember(showSaveMenu) {
                        { showSaveMenu.value = false }
                    },
                )
            },
            belowBubble = {
                AiChatMenuContent(
                    userMenu = showSaveMenu,
                    clipboard = clipboard,
                    bubble = message,
                    context = context,
                    chatTypeArg = chatTypeArg,
                    recordingServerIdArg = recordingServerIdArg,
                    activeSessionId = activeSessionId,
                    anchorBounds = anchorBoundsInRoot,
                    editUserMessageId = editUserMessageId,
                    editInitialText = editInitialText,
                    editDialogVisible = editDialogVisible,
                )()
            },
        )
    } else {
        val rawText = message.content
        // Copy and regenerate actions appear only once the reply has finished streaming and has
        // non-blank text. A finished but empty reply gets no actions.
        val isDone = !message.isStreaming && rawText.isNotBlank()

        val assistantReplyModel = message
        // Reading intValue here makes this item recompose whenever the shared counter changes, so
        // bumping the counter clears the selection in each assistant bubble drawn by this
        // function.
        val selClearKey = selectionClearKey.intValue

        // Suggestions are shown only on the message whose uiMessages position equals
        // lastAssistantIndex, and only after it stops streaming. Every other assistant message
        // gets an empty list.
        AssistantChatBubble(
            markdownSource = rawText,
            isStreaming = assistantReplyModel.isStreaming,
            showActions = isDone,
            selectionClearKey = selClearKey,
            onClearTextSelection = remember(clearAssistantTextSelection) {
                { clearAssistantTextSelection() }
            },
            suggestions = if (msgIdx == lastAssistantIndex && !assistantReplyModel.isStreaming)
                assistantReplyModel.suggestions else emptyList(),
            onSuggestionClick = remember(selectionActive, clearAssistantTextSelection, viewModel, context, chatTypeArg, recordingServerIdArg, activeSessionId) {
                // The remember keys list every captured value, including selectionActive, so a new
                // handler is built whenever any of them changes.
                SuggestionClickHandler(selectionActive, clearAssistantTextSelection, viewModel, context, chatTypeArg, recordingServerIdArg, activeSessionId)
            },
            onCopy = remember(clipboard, assistantReplyModel, clearAssistantTextSelection, context, chatTypeArg, recordingServerIdArg, activeSessionId) {
                CopyBubbleAction(clipboard, assistantReplyModel, clearAssistantTextSelection, context, chatTypeArg, recordingServerIdArg, activeSessionId)
            },
            onRegenerate = remember(selectionActive, clearAssistantTextSelection, viewModel, assistantReplyModel) {
                // Like the other callbacks, this one is rebuilt when selectionActive or the
                // message changes, so the action uses current values.
                RegenerateMessageAction(selectionActive, clearAssistantTextSelection, viewModel, assistantReplyModel)
            },
        )
    }
}
