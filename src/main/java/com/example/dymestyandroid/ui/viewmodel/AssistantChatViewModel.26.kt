/*
 * Loads, merges and publishes paged conversation history for an assistant chat, and decides
 * whether a rebuilt message list needs applying. A background job fetches the remaining history
 * pages on the IO dispatcher and merges them with pages already in hand. It then switches to Main
 * to put the rows into the UI state and persist them. A generation counter is checked at every
 * stage, so a superseded load drops out quietly. History records become message rows sorted by id,
 * and a short fingerprint of those rows lets callers skip reapplying a list that matches the last
 * one applied.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.ui.AssistantEnterPerf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Last applied fingerprint, compared in trySkipApplySameFingerprint. A null value never
     * matches, because a built fingerprint always contains separators.
     */
    internal var lastAppliedHistoryFingerprint: String? = null

    /**
     * Only one remaining-pages load runs at a time, because each new schedule cancels the previous
     * job.
     */
    private var historyRemainingJob: Job? = null

    private fun scheduleHistoryRemainingLoad(
        generationTraceId: String,
        sourceType: String,
        sessionId: String,
        totalPages: Int,
        loadedPages: Map<Int, List<AiConversationHistoryMessageResp>>,
        conversation: AiConversationHistoryItemResp?,
        generation: Long,
        preserveSchedulesUi: Boolean,
        scrollToMessageId: Long? = null,
        applyFullUi: Boolean = false
    ) {
        historyRemainingJob?.cancel()
        historyRemainingJob = viewModelScope.launch(Dispatchers.IO) {
            val newly = mutableMapOf<Int, List<AiConversationHistoryMessageResp>>()
            // Page 1 is never fetched here. When totalPages is 1 or less, the range is empty and
            // only the merge and publish steps run.
            for (page in 2..totalPages) {
                // If historyLoadGeneration has moved on, the loop exits before its next request
                // and nothing is merged or published.
                if (generation != historyLoadGeneration) return@launch
                if (loadedPages.containsKey(page)) continue
                // A thrown error or a null response stops fetching. Pages fetched before that
                // point are still merged, so the shown list can be partial.
                val hp = runCatching {
                    assistantHistoryApi.getHistoryByConversation(
                        sourceType = sourceType,
                        conversationId = sessionId,
                        pageNo = page,
                        pageSize = AiConversationHistoryRepository.HISTORY_PAGE_SIZE
                    )
                }.getOrNull() ?: break
                // A non-200 code or missing data also ends the loop early.
                if (hp.code != 200 || hp.data == null) break
                // A page with null records still counts as loaded, stored as an empty list.
                newly[page] = hp.data.records ?: emptyList()
            }
            if (generation != historyLoadGeneration) return@launch
            val merged = loadedPages.toMutableMap()
            merged.putAll(newly)
            val rows = mergeConversationWithHistoryPages(conversation, merged)
            withContext(Dispatchers.Main) {
                if (generation != historyLoadGeneration) return@withContext
                // The result is discarded if the user switched sessions while the pages were
                // loading.
                if (_uiState.value.activeSessionId.toString() != sessionId) return@withContext
                // Only the full-UI path also advances sessionCurrentPage to totalPages. The other
                // path replaces just the messages.
                if (!applyFullUi) {
                    val before = _uiState.value.messageList
                    _uiState.value = _uiState.value.copy(messageList = rows)
                    persistSessionMessagesRoom(sessionId, rows)
                    Timber.tag("AssistantBubbleDiag").i(
                        "source=history_remaining_merge kept_before=${before.size} applied_after=${rows.size} session=$sessionId"
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        messageList = rows,
                        sessionCurrentPage = totalPages
                    )
                    persistSessionMessagesRoom(sessionId, rows)
                }
                // The cache is filled only when every page is present. With totalPages 3, page 1
                // preloaded and page 3 failing, pages {1,2} are found and nothing is cached.
                val loadedAllPages = (1..totalPages).all { p -> p in loadedPages || p in newly }
                if (loadedAllPages) {
                    historySessionMessagesCache[sessionId] = rows
                }
            }
        }
    }

    /**
     * Rows are ordered by id, null role or content becomes an empty string, and the second and
     * fifth row fields are always null.
     */
    internal fun mapHistoryMessagesToRows(messages: List<AiConversationHistoryMessageResp>): List<MessageList> {
        return messages
            .sortedBy { it.id }
            .map {
                val role = it.role.orEmpty()
                val content = it.content.orEmpty()
                // Diagnostic log of the fields that are not mapped to rows.
                if (role.equals("assistant", ignoreCase = true)) {
                    Timber.tag("AssistantBubbleDiag").i(
                        "source=history_map USED={id=${it.id},role=$role,contentLen=${content.length}} " +
                            "UNUSED={status=${it.status},turnId=${it.turnId},timeOffsetSeconds=${it.timeOffsetSeconds},sortOrder=${it.sortOrder},createTime=${it.createTime}} " +
                            "note=contentLanguageCode_forced_null"
                    )
                }
                // History rows carry no content language code.
                MessageList(it.id, null, role, content, null)
            }
    }

    /**
     * Builds session|count|firstId:hash|lastId:hash, for example "7|2|5:h1|9:h2". A change only in
     * the middle rows leaves the fingerprint the same.
     */
    private fun historyRowsFingerprint(sessionId: String?, rows: List<MessageList>): String {
        val ordered = rows.sortedBy { it.id }
        val first = ordered.firstOrNull()
        val last = ordered.lastOrNull()
        return buildString {
            append(sessionId)
            append('|')
            append(ordered.size)
            append('|')
            append(first?.id)
            append(':')
            append(first?.content.orEmpty().hashCode())
            append('|')
            append(last?.id)
            append(':')
            append(last?.content.orEmpty().hashCode())
        }
    }

    private fun trySkipApplySameFingerprint(
        sessionId: String?,
        rows: List<MessageList>,
        where: String,
        scrollToMessageId: Long? = null
    ): Boolean {
        // A positive scroll target always forces the apply so that the scroll takes place, even
        // when the rows are unchanged.
        if (scrollToMessageId != null && scrollToMessageId > 0L) return false
        val next = historyRowsFingerprint(sessionId, rows)
        if (next == lastAppliedHistoryFingerprint) {
            Timber.tag("AssistantChatVM").i("apply_skipped reason=same_fingerprint where=$where session=$sessionId")
            AssistantEnterPerf.mark("apply_skipped")
            return true
        }
        return false
    }
}
