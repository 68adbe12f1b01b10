/*
 * Renders one chat row inside a lazy list. User bubbles route a double click to
 * SelectionAwareAction and a long click to MenuDismissAction, and show a copy and edit menu while
 * menuOpen is true. Assistant bubbles get a streaming cursor, footer actions, suggestions, copy
 * and regenerate. The caller supplies the current lists and the shared MutableState holders for
 * the edit dialog and selection clearing, then calls invoke once per index.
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
 * Rows are indexed through items, but uiMessages is searched by stableKey, so positions in the two
 * lists are never assumed to line up.
 */
class AiChatItemContent(
    private val items: List<ChatBubbleUi>,
    private val uiMessages: List<ChatBubbleUi>,
    private val selectionActive: Boolean,
    private val clearAssistantTextSelection: () -> Unit,
    private val lastAssistantIndex: Int,
    private val context: Context,
    private val chatType: String,
    private val recordingServerId: Long,
    private val activeSessionId: String,
    private val viewModel: AiChatViewModel,
    private val clipboard: ClipboardManager,
    private val editUserMessageId: MutableState<String?>,
    private val editInitialText: MutableState<String?>,
    private val editDialogVisible: MutableState<Boolean>,
    private val selectionClearKey: MutableIntState
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val bubble = items.get(index)
        // This is a linear search by stableKey. uiIdx stays -1 when the bubble is absent from
        // uiMessages, and then it matches lastAssistantIndex only if that is also -1.
        var uiIdx = -1
        for (i in uiMessages.indices) {
            if (uiMessages.get(i).stableKey == bubble.stableKey) {
                uiIdx = i
                break
            }
        }
        // The role check ignores case, so USER takes this branch; every other role, including an
        // empty one, is rendered as an assistant bubble.
        if (bubble.role.equals("user", true)) {
            // The state is keyed on stableKey, so the menu state follows the message rather than
            // the slot position.
            val menuOpen = remember(bubble.stableKey) {
                mutableStateOf(false)
            }
            // The modifier half is attached to the bubble, and the bounds half is passed to the
            // context menu.
            val (anchorBounds, anchorModifier) = rememberAnchorBoundsInWindow()
            // Keying on selectionActive rebuilds the handler whenever the flag changes, instead of
            // reusing a stale captured value.
            val selectionAwareAction = remember(menuOpen, selectionActive, clearAssistantTextSelection) {
                SelectionAwareAction(
                    selectionActive = selectionActive,
                    clearAssistantTextSelection = clearAssistantTextSelection,
                    menuOpen = menuOpen
                )
            }
            val menuDismissAction = remember(menuOpen) {
                MenuDismissAction(menuOpen = menuOpen)
            }
            UserChatBubble(
                bubble.content,
                with(UiUtil) {
                    Modifier.then(anchorModifier).noRippleCombinedClick(
                        onDoubleClick = selectionAwareAction,
                        onLongClick = menuDismissAction
                    )
                }
            ) {
                // The copy and edit actions are built fresh on each recomposition while the menu
                // is open, and are not remembered.
                if (menuOpen.value) {
                    UserMessageContextMenu(
                        menuOpen = menuOpen,
                        anchorBounds = anchorBounds,
                        onCopyRequested = CopyUserMessageAction(
                            clipboard = clipboard,
                            bubble = bubble,
                            menuOpen = menuOpen,
                            context = context,
                            chatType = chatType,
                            recordingServerId = recordingServerId,
                            activeSessionId = activeSessionId
                        ),
                        onEditRequested = EditUserMessageAction(
                            menuOpen = menuOpen,
                            editUserMessageId = editUserMessageId,
                            bubble = bubble,
                            editInitialText = editInitialText,
                            editDialogVisible = editDialogVisible,
                            context = context,
                            chatType = chatType,
                            recordingServerId = recordingServerId,
                            activeSessionId = activeSessionId
                        )
                    )
                }
            }
        } else {
            val display = bubble.content
            val streaming = bubble.isStreaming
            // Footer actions appear only once streaming has ended and the content contains
            // non-whitespace text.
            val doneStreaming = !bubble.isStreaming && bubble.content.isNotBlank()
            // Reading intValue subscribes this row to selectionClearKey, so bumping the counter
            // recomposes the row.
            val clearKey = selectionClearKey.intValue
            val clearSelection = remember(clearAssistantTextSelection) {
                ClearSelectionAction(clearAssistantTextSelection = clearAssistantTextSelection)
            }
            // For example, with lastAssistantIndex 4, a bubble found at position 2, or one that is
            // still streaming, gets an empty list.
            val suggestions =
                if (uiIdx == lastAssistantIndex && !bubble.isStreaming)
                    bubble.suggestions
                else
                    emptyList()
            val onSuggestionClick =
                remember(
                    selectionActive,
                    clearAssistantTextSelection,
                    viewModel,
                    context,
                    chatType,
                    recordingServerId,
                    activeSessionId
                ) {
                    SuggestionClickAction(
                        selectionActive = selectionActive,
                        clearAssistantTextSelection = clearAssistantTextSelection,
                        viewModel = viewModel,
                        context = context,
                        chatType = chatType,
                        recordingServerId = recordingServerId,
                        activeSessionId = activeSessionId
                    )
                }
            val copyMessage =
                remember(clipboard, bubble, clearAssistantTextSelection, context, chatType, recordingServerId, activeSessionId) {
                    CopyMessageAction(
                        clipboard = clipboard,
                        bubble = bubble,
                        clearAssistantTextSelection = clearAssistantTextSelection,
                        context = context,
                        chatType = chatType,
                        recordingServerId = recordingServerId,
                        activeSessionId = activeSessionId
                    )
                }
            val regenerateMessage =
                remember(selectionActive, clearAssistantTextSelection, viewModel, bubble) {
                    RegenerateMessageAction(
                        selectionActive = selectionActive,
                        clearAssistantTextSelection = clearAssistantTextSelection,
                        viewModel = viewModel,
                        bubble = bubble
                    )
                }
            AssistantChatBubble(
                text = display,
                showTypingCursor = streaming,
                showFooterActions = doneStreaming,
                selectionClearKey = clearKey,
                onSelectionCleared = clearSelection,
                suggestions = suggestions,
                onSuggestionClick = onSuggestionClick,
                onCopyRequested = copyMessage,
                onRegenerateRequested = regenerateMessage
            )
        }
    }

}
