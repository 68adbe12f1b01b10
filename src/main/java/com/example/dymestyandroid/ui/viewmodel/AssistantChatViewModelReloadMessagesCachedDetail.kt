/*
 * Reads the cached tail of one conversation from the history repository, using the view model's
 * application context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/** Load the cached tail of the conversation. */
private suspend fun AssistantChatViewModel.reloadMessagesCachedDetail(
    uid: String,
    st: String,
    sid: String,
): AiConversationHistoryRepository.DetailResult {
    // The limit of 50 matches the page size of the remote latest-page fetch.
    return AiConversationHistoryRepository.detailCachedTail(
        context = appCtx,
        userId = uid,
        sourceType = st,
        conversationId = sid,
        limit = 50,
    )
}
