/*
 * Pages older locally cached chat history into the screen's UI state in the background, from the
 * newest older page back toward the oldest. The routine counts cached messages, reads fixed-size
 * windows backward, maps each page to rows, merges them with the rows already shown, and applies
 * the merged list. It checks that the sync generation and conversation are still current before
 * each step, so a stale load stops early. Mapping and merging run on the default dispatcher, while
 * the current rows are read on the main dispatcher.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = application.applicationContext
    private val repository = AiChatRepository(appCtx)
    private val _uiState = MutableStateFlow(AssistantChatUiState())

    // Pages older locally cached history into the chat list, newest pages first, while the sync is still active.
    private suspend fun silentLoadLocalOlderPages(
        userId: String?,
        sourceType: String?,
        conversationId: String?,
        expectedGeneration: Long
    ) {
        val pageSize = SILENT_LOCAL_PAGE_SIZE
        val totalCached = AiConversationHistoryRepository.countCachedMessages(
            context = appCtx,
            userId = userId,
            sourceType = sourceType,
            sessionId = conversationId
        )
        // The newest page is treated as already shown, so 50 or fewer cached messages leaves
        // nothing older to load.
        if (totalCached <= pageSize) return

        var remain = totalCached - pageSize
        while (remain > 0) {
            if (!isHistorySyncActive(expectedGeneration, conversationId)) return

            // For 120 cached messages, remain starts at 70: the first window is offset 20, limit
            // 50, then remain 20 gives offset 0, limit 20, and the loop ends.
            val offset = (remain - pageSize).coerceAtLeast(0)
            val limit = remain - offset
            val page = AiConversationHistoryRepository.detailCachedPage(
                appCtx,
                userId,
                sourceType,
                conversationId,
                limit,
                offset
            )
            val parsed = withContext(Dispatchers.Default) {
                mapHistoryMessagesToRows(page.messages)
            }
            if (parsed.isNotEmpty()) {
                // A null result means the sync became stale before the rows were read, and the
                // whole load stops.
                val currentRows = withContext(Dispatchers.Main.immediate) {
                    if (!isHistorySyncActive(expectedGeneration, conversationId)) {
                        return@withContext null
                    }
                    currentHistoryRowsFromUi()
                } ?: return

                val merged = withContext(Dispatchers.Default) {
                    mergeSilentLocalRows(oldRows = currentRows, newPageRows = parsed)
                }
                if (merged.isNotEmpty()) {
                    // The sync is checked again because the merge ran off the main thread and the
                    // sync may have changed meanwhile.
                    if (!isHistorySyncActive(expectedGeneration, conversationId)) return
                    val selectedResources = page.conversation?.selectedResources
                    applyMessageRowsPreferBackground(
                        rows = merged,
                        preferBackground = true,
                        sourceType = sourceType,
                        conversationId = conversationId,
                        selectedResources = selectedResources,
                        source = "silent_local_older"
                    )
                    Timber.tag("AssistantChatVM").i(
                        "silent local older prepended=${merged.size - currentRows.size} ui=${_uiState.value.messages.size} session=$conversationId"
                    )
                    // Yielding and a short delay let other work run between pages.
                    yield()
                    delay(SILENT_LOCAL_PAGE_YIELD_MS)
                }
            }
            // Offset zero means the oldest window has just been read.
            if (offset <= 0) break
            remain = offset
        }
    }
    private companion object {
        const val SILENT_LOCAL_PAGE_SIZE = 50
        const val SILENT_LOCAL_PAGE_YIELD_MS = 1L
    }
}
