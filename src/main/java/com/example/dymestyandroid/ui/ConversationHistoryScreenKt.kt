/*
 * Loads and deletes AI conversation history for a Compose screen, with all list state held in
 * MutableState objects owned by the caller. Both paths launch on the given scope and end in
 * loadHistory, which is passed the shared Mutex, so a successful delete is always followed by a
 * reload from the first page.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDeleteItem
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Returns at once: the load runs in a coroutine on scope, so callers never suspend.
 */
private fun loadHistoryAsync(
    scope: CoroutineScope,
    mutex: Mutex,
    context: Context,
    isRefreshing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    records: MutableState<List<AiConversationHistoryItemResp>>,
    hasMore: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    listState: LazyListState,
    append: Boolean = false,
    fromPullRefresh: Boolean = false,
) {
    scope.launch {
        loadHistory(
            mutex,
            scope,
            context,
            isRefreshing,
            isLoading,
            records,
            hasMore,
            currentPage,
            listState,
            append,
            fromPullRefresh
        )
    }
}

// Keys have the form "sourceType|conversationId"; malformed or blank keys are skipped.
private fun deleteConversations(
    scope: CoroutineScope,
    context: Context,
    records: MutableState<List<AiConversationHistoryItemResp>>,
    mutex: Mutex,
    isRefreshing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    listState: LazyListState,
    keys: Set<String>
) {
    // Each key splits at the first "|" only, so "chat|a|b" gives source "chat" and id "a|b"; keys
    // equal after trimming collapse through distinctBy.
    val items = keys.mapNotNull { key ->
        val parts = key.split("|", limit = 2)
        if (parts.size != 2) return@mapNotNull null
        val sourceType = parts[0].trim()
        val conversationId = parts[1].trim()
        if (sourceType.isEmpty() || conversationId.isEmpty()) null
        else AiConversationHistoryDeleteItem(sourceType, conversationId)
    }.distinctBy { "${it.sourceType}|${it.conversationId}" }
    // With nothing valid to delete, no coroutine starts and no request is sent.
    if (items.isEmpty()) return

    scope.launch {
        // A missing user or id yields an empty string, which stops the delete before any server
        // call.
        val userId = UserPrefs.loadUser(context)?.id?.toString() ?: ""
        if (userId.isEmpty()) return@launch
        val success = withContext(Dispatchers.IO) {
            deleteItemsOnServer(context, userId, items)
        }
        VoiceRtcDiag.i(
            "ConversationHistory",
            "delete ok=$success count=${items.size} keys=${items.joinToString { "${it.sourceType}/${it.conversationId}" }}"
        )
        // On failure the list stays untouched and only the logged outcome remains.
        if (!success) return@launch
        // Rebuilds the keys in "sourceType|conversationId" form, drops matching rows locally, then
        // reloads with append = false.
        val removeSet = items.map { "${it.sourceType}|${it.conversationId}" }.toSet()
        val nextList = readRecords(records).filterNot { historyItemKey(it) in removeSet }
        writeRecords(records, nextList)
        loadHistory(mutex, scope, context, isRefreshing, isLoading, records, hasMore, currentPage, listState, append = false)
    }
}
