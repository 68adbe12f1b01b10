/*
 * Loads the signed-in user's AI conversation history into Compose state one page at a time and
 * warms the detail cache for the newest sessions. loadHistory runs under a shared mutex, so only
 * one load at a time changes the list, the page number and the flags. A fresh load shows cached
 * page one first, then replaces it with a forced remote fetch. An append fetches the next page and
 * merges it into the list. After the lock is released, a first-page remote result hands up to
 * three items to prefetchConversationDetails on the caller's scope.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.storage.UserPrefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private suspend fun loadHistory(
    mutex: Mutex,
    scope: CoroutineScope,
    context: android.content.Context,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    items: MutableState<List<AiConversationHistoryItemResp>>,
    hasMoreState: MutableState<Boolean>,
    page: MutableState<Int>,
    listState: LazyListState,
    append: Boolean,
    fullLoad: Boolean,
) {
    // These are filled inside the lock but used only after it, so prefetching never holds the
    // mutex and never blocks the next load.
    var prefetchUid = ""
    var prefetchItems: List<AiConversationHistoryItemResp> = emptyList()
    mutex.withLock {
        try {
            // fullLoad sets the full-screen loading flag, a non-append load sets the refreshing
            // flag, and an append sets neither.
            if (fullLoad) isLoading.value = true else if (!append) isRefreshing.value = true

            val user = UserPrefs.loadUser(context)
            val uid = user?.id?.toString().orEmpty()
            // With no user id there is no history, so the list is cleared and paging stops; the
            // finally block still clears both flags.
            if (uid.isEmpty()) {
                items.value = emptyList()
                hasMoreState.value = false
                return@withLock
            }

            // An append with no more pages returns before any fetch.
            if (append && !hasMoreState.value) return@withLock

            // For example, appending after page 2 requests page 3, while any non-append load
            // restarts at page 1.
            val nextPage = if (append) page.value + 1 else 1
            if (!append) {
                val cached = withContext(Dispatchers.IO) {
                    AiConversationHistoryRepository.listCached(context, uid, page = 1, pageSize = 20)
                }
                // Cached rows appear at once and the refresh spinner stops, so the remote result
                // below replaces them without showing an empty list.
                if (cached.items.isNotEmpty()) {
                    items.value = cached.items
                    hasMoreState.value = !cached.last
                    page.value = 1
                    isRefreshing.value = false
                    VoiceRtcDiag.d("ConversationHistory", "show cache first count=${cached.items.size}")
                }
            }

            val result = withContext(Dispatchers.IO) {
                AiConversationHistoryRepository.listRemoteAndCache(
                    context = context,
                    uid = uid,
                    page = nextPage,
                    pageSize = 20,
                    forceRemote = !append,
                )
            }

            // An empty page also ends paging, even when the result is not marked last.
            hasMoreState.value = !result.last && result.items.isNotEmpty()
            page.value = nextPage
            // distinctBy keeps the first row for each historyItemKey, so rows that repeat across
            // pages appear only once.
            items.value = if (append) {
                (items.value + result.items).distinctBy { historyItemKey(it) }
            } else {
                result.items
            }
            if (!append) {
                // A failed scroll does not fail the load.
                runCatching { listState.scrollToItem(0) }
                if (!result.fromCache && result.items.isNotEmpty()) {
                    prefetchUid = uid
                    prefetchItems = result.items.take(3)
                }
            }
            VoiceRtcDiag.i(
                "ConversationHistory",
                "Loaded ${result.items.size} records, page=$nextPage, hasMore=${hasMoreState.value}, append=$append, fromCache=${result.fromCache}",
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine really ends, and checking the cause also
            // catches a wrapped cancellation.
            if (e is CancellationException || e.cause is CancellationException) {
                VoiceRtcDiag.d("ConversationHistory", "Load cancelled (left composition)")
                throw e
            }
            VoiceRtcDiag.e("ConversationHistory", "Load failed", e)
            // On failure, rows already shown, such as cached ones, stay visible; only an empty
            // non-append list gets its page reset.
            if (!append && items.value.isEmpty()) {
                items.value = emptyList()
                page.value = 1
            }
        } finally {
            isRefreshing.value = false
            isLoading.value = false
        }
    }
    // Only a non-append remote result with items reaches this launch.
    if (prefetchUid.isNotEmpty() && prefetchItems.isNotEmpty()) {
        scope.launch {
            prefetchConversationDetails(context, prefetchUid, prefetchItems)
        }
    }
}

/**
 * Visits the items in order on the IO dispatcher and skips blank session ids and details already
 * cached. A failed fetch is only logged, so one bad session does not stop the rest.
 */
private suspend fun prefetchConversationDetails(
    context: android.content.Context,
    uid: String,
    items: List<AiConversationHistoryItemResp>,
) {
    items.forEach { item ->
        val sid = item.sessionId?.trim().orEmpty()
        if (sid.isEmpty()) return@forEach
        withContext(Dispatchers.IO) {
            if (AiConversationHistoryRepository.getCachedDetail(uid, sid) != null) return@withContext
            runCatching {
                AiConversationHistoryRepository.getRemoteAndCacheDetail(
                    context = context,
                    uid = uid,
                    sessionId = sid,
                )
            }.onSuccess {
                VoiceRtcDiag.d("ConversationHistory", "prefetch ok sessionId=$sid")
            }.onFailure { error ->
                VoiceRtcDiag.d("ConversationHistory", "prefetch skip sessionId=$sid ${error.message}")
            }
        }
    }
}
