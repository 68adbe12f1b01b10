package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/** Fetch the anchor page, or the latest page when there is no anchor, and cache it. */
private suspend fun AssistantChatViewModel.reloadMessagesRemoteDetail(
    anchorForRequest: Long?,
    uid: String,
    st: String,
    sid: String,
): AiConversationHistoryRepository.DetailResult {
    // An anchored fetch leaves read state unchanged (markRead = false); only the fetch of the
    // latest page marks the session read.
    return if (anchorForRequest != null) {
        AiConversationHistoryRepository.detailRemoteAnchorPageAndCache(
            context = appCtx,
            userId = uid,
            sourceType = st,
            sessionId = sid,
            anchorMessageId = anchorForRequest,
            markRead = false,
        )
    } else {
        AiConversationHistoryRepository.detailRemoteLatestAndCache(
            context = appCtx,
            userId = uid,
            sourceType = st,
            sessionId = sid,
            markRead = true,
        )
    }
}
