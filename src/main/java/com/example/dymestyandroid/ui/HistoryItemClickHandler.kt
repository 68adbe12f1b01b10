/*
 * Click handler for one history entry that shares the edit flag and selection set with
 * EnterEditModeAction. In edit mode a click toggles the entry's selection; otherwise it opens the
 * entry's conversation through openConversation, with no anchor message.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.AiConversationHistoryItemResp

internal class HistoryItemClickHandler(
    private val key: String,
    private val rec: AiConversationHistoryItemResp,
    private val editMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
    private val focusManager: FocusManager,
    private val onOpenConversation: (conversationId: String, sourceType: String, chatType: String, returnToPromptSequence: Long?) -> Unit,
    private val onDismissRequest: () -> Unit,
    private val navController: NavHostController,
) : (String) -> Unit {
    /**
     * The callback key is ignored, so the key given at construction decides what is toggled.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") callbackKey: String) {
        if (editMode.value) {
            if (key.isNotBlank()) toggleSelected(selectedKeys, key)
            return
        }

        val sourceType = rec.sourceType.orEmpty()
        val conversationId = rec.conversationId.orEmpty()
        // An entry without a source type or conversation id cannot be opened, so the click is
        // dropped.
        if (sourceType.isBlank() || conversationId.isBlank()) return

        // A blank or missing chatType falls back by source: "ai_voice" in any case gives "voice",
        // and anything else gives "text".
        val chatType = rec.chatType?.trim().takeIf { !it.isNullOrEmpty() }
            ?: if (sourceType.equals("ai_voice", ignoreCase = true)) "voice" else "text"

        openConversation(
            focusManager = focusManager,
            onOpenConversation = onOpenConversation,
            onDismiss = onDismissRequest,
            navController = navController,
            conversationId = conversationId,
            sourceType = sourceType,
            chatType = chatType,
            anchorMessageId = null,
        )
    }
}
