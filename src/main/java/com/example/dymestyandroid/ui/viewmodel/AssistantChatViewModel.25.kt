/*
 * Merges older history rows that the UI does not show yet into the displayed chat list, in batches
 * of 50. It stops as soon as the sync generation or conversation changes. Mapping and key diffing
 * run on Dispatchers.Default, while UI rows are read and resources are set on
 * Dispatchers.Main.immediate. Each batch re-reads the rows on screen, keeps only chunk rows whose
 * assistantMessageRowKey is absent, and prepends them through applyMessageRowsPreferBackground.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.ui.components.assistant.toSubmitRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * 把完整历史中 UI 尚未展示的旧消息分批（每批 50 条）合并进消息列表。
     * 同步代次或会话变化后立即停止。
     */
    internal suspend fun batchMergeMissingOlderIntoUi(
        fullMessages: List<AiConversationHistoryMessageResp>,
        sourceType: String,
        conversationId: String,
        expectedGeneration: Long,
        conversationSelectedResources: List<AiChatSelectedResourceResp>?
    ) {
        // An empty mapping ends the call before any UI read, so conversation resources are not
        // updated either.
        val fullRows = withContext(Dispatchers.Default) {
            mapHistoryMessagesToRows(fullMessages)
        }
        if (fullRows.isEmpty()) return
        val batchSize = 50

        // If the sync is no longer active, the snapshot is an empty list rather than the real UI
        // rows.
        val existingSnapshot = withContext(Dispatchers.Main.immediate) {
            if (!isHistorySyncActive(expectedGeneration, conversationId)) {
                emptyList()
            } else {
                currentHistoryRowsFromUi()
            }
        }
        // An empty snapshot can also mean nothing is shown yet, so the call returns only when the
        // sync is inactive too; otherwise every full row counts as missing.
        if (existingSnapshot.isEmpty() && !isHistorySyncActive(expectedGeneration, conversationId)) return

        // For example, UI keys B,C against full keys A,B,C,D give A,D, kept in full-history order.
        val missingOlder = withContext(Dispatchers.Default) {
            missingOlderRows(existingSnapshot, fullRows)
        }
        if (missingOlder.isEmpty()) {
            // 没有缺失的旧消息时，只同步会话已选资源
            if (conversationSelectedResources != null) {
                withContext(Dispatchers.Main.immediate) {
                    if (!isHistorySyncActive(expectedGeneration, conversationId)) return@withContext
                    setConversationResources(conversationSelectedResources.map { it.toSubmitRef() })
                }
            }
            return
        }

        for (chunk in missingOlder.chunked(batchSize)) {
            if (!isHistorySyncActive(expectedGeneration, conversationId)) return
            // The UI is re-read for every chunk because earlier batches or other updates may have
            // changed it; null means the sync stopped.
            val existing = withContext(Dispatchers.Main.immediate) {
                if (!isHistorySyncActive(expectedGeneration, conversationId)) {
                    null
                } else {
                    currentHistoryRowsFromUi()
                }
            } ?: return
            val mergedRows = withContext(Dispatchers.Default) {
                mergeMissingOlderRows(existing, chunk)
            }
            // The result is empty when the whole chunk is already shown, so no apply and no pause
            // happen for that chunk.
            if (mergedRows.isNotEmpty()) {
                applyMessageRowsPreferBackground(
                    mergedRows,
                    true,
                    sourceType,
                    conversationId,
                    conversationSelectedResources,
                    source = "batch_merge_older"
                )
                // 每批之间让出主线程，避免一次性重绘过多
                yield()
                delay(1L)
            }
        }
    }
}

private fun missingOlderRows(
    existingRows: List<MessageList>,
    fullRows: List<MessageList>
): List<MessageList> {
    // Duplicate keys collapse in the set, and a lookup does not scan the list.
    val existingKeys = existingRows.mapTo(HashSet()) { assistantMessageRowKey(it) }
    return fullRows.filter { assistantMessageRowKey(it) !in existingKeys }
}

/** 把本批中尚未展示的旧消息放到已有消息之前；本批都已展示时返回空列表。 */
private fun mergeMissingOlderRows(existingRows: List<MessageList>, chunk: List<MessageList>): List<MessageList> {
    val existingKeys = existingRows.mapTo(HashSet()) { assistantMessageRowKey(it) }
    val olderRows = chunk.filter { assistantMessageRowKey(it) !in existingKeys }
    if (olderRows.isEmpty()) return emptyList()
    // Chunk rows go first in chunk order, so chunk A,D with existing B,C becomes A,D,B,C.
    return olderRows + existingRows
}
