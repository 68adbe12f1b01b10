/*
 * Publishes a merged list of chat rows to the UI state for one session, optionally replacing the
 * cached conversation resources first. It then records the fingerprint of the history it applied.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.flow.update
import timber.log.Timber

private suspend fun AssistantChatViewModel.applyMessageRowsPreferBackground(
    historyConversationSelectedResources: List<RealtimeVoiceSelectedResource>?,
    sid: String,
    fp: String,
    preserveScrollToMessageId: Long?,
    merged: List<ChatBubbleUi>,
    scrollAnchorMessageId: String?,
    scrollAnchorHistoryMsgId: String?,
) {
    // A null list keeps the previously cached conversationResources, and those are still copied
    // into the state below.
    if (historyConversationSelectedResources != null) {
        conversationResources = historyConversationSelectedResources
        Timber.tag("AssistantChatVM")
            .i("applyMessageRows conversation.selectedResources count=${conversationResources.size} session=$sid")
    }
    // A null preserveScrollToMessageId keeps the current scroll target, but both anchor fields are
    // overwritten even when null.
    _uiState.update {
        it.copy(
            messages = merged,
            scrollToMessageId = preserveScrollToMessageId ?: it.scrollToMessageId,
            historyScrollAnchorMessageId = scrollAnchorMessageId,
            historyScrollAnchorHistoryMsgId = scrollAnchorHistoryMsgId,
            conversationSelectedResources = conversationResources,
        )
    }
    // This is set after the state update, so the stored fingerprint matches the rows just
    // published.
    lastAppliedHistoryFingerprint = fp
}
