/*
 * Draws one conversation history row as a HistoryCard and decides what tapping or long-pressing it
 * does. In edit mode a tap toggles the row's key in the shared selected set. Outside edit mode, a
 * tap opens the conversation through openConversation, and a long press enters edit mode with this
 * row preselected. The card's selected flag reads the same key and set, so the display follows the
 * selection.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.AiConversationHistoryItemResp

private class HistoryItemContent(
    private val items: List<AiConversationHistoryItemResp?>,
    private val focusManager: FocusManager,
    private val onOpenConversation: (sourceType: String, conversationId: String, chatType: String, initialMessageId: Long?) -> Unit,
    private val onDismissRequest: () -> Unit,
    private val navController: NavHostController,
    private val editMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is null, so callers must only give indices of
        // non-null records.
        val resp = items[index] as AiConversationHistoryItemResp
        val key = historyItemKey(resp)
        val inEdit = editMode.value
        // A blank key is never shown as selected, and both handlers below ignore blank keys when
        // selecting or entering edit mode.
        val selected = key.isNotBlank() && selectedKeys.value.contains(key)

        HistoryCard(
            rec = resp,
            editMode = inEdit,
            isSelected = selected,
            onClick = onClick@{ _ ->
                if (editMode.value) {
                    // Returning here keeps an edit-mode tap from also opening the conversation.
                    if (key.isNotBlank()) toggleSelected(selectedKeys, key)
                    return@onClick
                }

                val sourceType = resp.sourceType.orEmpty()
                val conversationId = resp.conversationId.orEmpty()
                // A row missing either identifier cannot be opened, so the tap does nothing.
                if (sourceType.isBlank() || conversationId.isBlank()) return@onClick

                // Falls back to the chat type implied by the source when none is recorded.
                val chatType = resp.chatType
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: if (sourceType.equals("ai_voice", ignoreCase = true)) "voice" else "text"

                // initialMessageId is null here, so no particular message is requested.
                openConversation(
                    focusManager = focusManager,
                    onOpenConversation = onOpenConversation,
                    onDismiss = onDismissRequest,
                    navController = navController,
                    conversationId = conversationId,
                    sourceType = sourceType,
                    chatType = chatType,
                    anchorMessageId = null
                )
            },
            onLongClick = {
                if (editMode.value) return@HistoryCard
                if (key.isNotBlank()) enterEditMode(editMode, selectedKeys, conversationId = key)
            }
        )
    }
}
