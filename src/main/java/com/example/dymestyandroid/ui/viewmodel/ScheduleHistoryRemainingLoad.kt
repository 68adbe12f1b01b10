/*
 * Finishes loading a conversation's history after its latest page. The remaining pages are fetched
 * through the repository, which also receives the cached older pages for merging. The result is
 * then either applied as a full row list or merged as missing older messages. Both network
 * completeness and whether this sync is still current are checked before the UI is touched, so
 * partial or stale loads are dropped.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 在后台拉取剩余的历史页：需要整体对齐或保留日程卡时，把完整行整体应用到气泡列表；
 * 否则只把缺失的旧消息合并进 UI。
 */
internal suspend fun AssistantChatViewModel.scheduleHistoryRemainingLoad(
    sourceType: String,
    conversationId: String,
    totalPages: Int,
    expectedUiGeneration: Long,
    selectedConversation: AiConversationHistoryItemResp?,
    schedulePreserveHistoryOnEmptyRemote: Boolean,
    latestPageFullApplied: Boolean,
    scrollTargetMessageIdHintFromPage1: Long?,
    activeUserIdForHistoryCache: String,
    cachedOlderPagesForMerge: Map<Int, List<AiConversationHistoryMessageResp>>,
) {
    // Failures are caught here, so a failed background fetch only logs and returns, leaving the
    // current bubbles untouched.
    val outcome = runCatching {
        AiConversationHistoryRepository.detailRemoteRemainingAndCache(
            context = appCtx,
            userId = activeUserIdForHistoryCache,
            sourceType = sourceType,
            conversationId = conversationId,
            totalPages = totalPages,
            alreadyLoadedPages = cachedOlderPagesForMerge,
            pageSize = 50,
            conversation = selectedConversation ?: return,
        )
    }
    // Cancellation is rethrown so the coroutine still stops when its scope is cancelled. Other
    // errors are logged, and the null result then ends the function.
    outcome.exceptionOrNull()?.let { e ->
        if (e is CancellationException) throw e
        Timber.tag("AssistantChatVM").w("history remaining load failed: ${e.message}")
    }
    val remaining = outcome.getOrNull() ?: return
    // An incomplete fetch is never applied, so existing rows are not replaced by a partial set.
    if (!remaining.networkOk) {
        Timber.tag("AssistantChatVM").w(
            "history remaining incomplete $sourceType/$conversationId pages=$totalPages msgs=${remaining.messages.size}",
        )
        return
    }
    // The generation or the selected conversation may have changed while the fetch ran, and in
    // that case the result belongs to an old view and is discarded.
    if (!isHistorySyncActive(expectedUiGeneration, conversationId)) {
        Timber.tag("AssistantChatVM").i(
            "history remaining discarded stale genAtStart=$expectedUiGeneration currentGen=$streamGeneration session=$conversationId",
        )
        return
    }
    // Resources from the freshly fetched conversation take priority, and the passed-in
    // conversation is the fallback. The hint may still be null.
    val scheduleHint = remaining.conversation?.selectedResources ?: selectedConversation?.selectedResources
    // Full replacement is used when the latest page was already applied in full or schedule cards
    // must be preserved. Otherwise only missing older messages are merged.
    if (latestPageFullApplied || schedulePreserveHistoryOnEmptyRemote) {
        // Rows are built on Dispatchers.Default, which keeps this work off the calling dispatcher.
        val fullRows = withContext(Dispatchers.Default) {
            scheduleHistoryRemainingLoadFullRows(remaining)
        }
        // This is checked again because switching to Default suspends, and the session can change
        // meanwhile.
        if (!isHistorySyncActive(expectedUiGeneration, conversationId)) return
        applyMessageRowsPreferBackground(
            rows = fullRows,
            preserveScheduleCards = schedulePreserveHistoryOnEmptyRemote,
            hist = sourceType,
            sid = conversationId,
            conversationSelectedResources = scheduleHint,
            scrollToMessageId = scrollTargetMessageIdHintFromPage1,
            where = "history_remaining_full",
        )
        Timber.tag("AssistantChatVM").i(
            "history remaining full apply count=${fullRows.size} session=$conversationId pages=$totalPages preserveScheduleCards=$schedulePreserveHistoryOnEmptyRemote",
        )
        // Logs the indexes of bubbles holding a schedule-create card after the apply, which shows
        // where those cards ended up.
        Timber.tag("ScheduleCardDiag").i(
            "history remaining apply done fullRows=${fullRows.size} pages=$totalPages preserve=$schedulePreserveHistoryOnEmptyRemote createIdx=${
                _uiState.value.messages.mapIndexedNotNull { i, b -> if (b.scheduleCreate != null) i else null }
            }",
        )
    } else {
        batchMergeMissingOlderIntoUi(
            remaining.messages,
            sourceType,
            conversationId,
            expectedUiGeneration,
            scheduleHint,
        )
        Timber.tag("AssistantChatVM")
            .i("history remaining batched into UI session=$conversationId pages=$totalPages")
    }
}
