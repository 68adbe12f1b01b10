package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/** Fetch the anchor page, or the latest page when there is no anchor, and cache it. */
internal suspend fun AssistantChatViewModel.reloadMessagesRemoteDetail(
    anchorForRequest: Long?,
    uid: String,
    st: String,
    sid: String,
): AiConversationHistoryRepository.DetailResult {
    // An anchored fetch reads the page around the anchor; otherwise the latest page is read.
    return if (anchorForRequest != null) {
        AiConversationHistoryRepository.detailRemoteAnchorPageAndCache(
            context = appCtx,
            userId = uid,
            sourceType = st,
            conversationId = sid,
            anchorMessageId = anchorForRequest,
        )
    } else {
        AiConversationHistoryRepository.detailRemoteLatestAndCache(
            context = appCtx,
            userId = uid,
            sourceType = st,
            conversationId = sid,
            pageSize = 50,
            fallbackToCache = true,
        )
    }
}
