/*
 * Pages older chat history into the screen's state, newest page first, by prepending bubbles to
 * the current message list. loadOlderHistoryPage drains a local cache offset first, then counts
 * remote pages down toward zero, fetching on IO threads. Before each fetch and write it checks the
 * session id and the stream generation it captured at the start. On the main thread it reads the
 * current bubbles, builds the new ones off-thread with buildIncrementalOlderBubbles, then advances
 * the cursors. The older-history id and user fields must match the open session, or loads do
 * nothing.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.data.aihistory.AiHistoryMapper
import com.example.dymestyandroid.ui.ChatBubbleUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val appCtx: Context = application.applicationContext
    private val repository = AiChatRepository(appCtx)

    private val _uiState = MutableStateFlow(AssistantChatUiState())

    /**
     * Captured by each load and passed with the session id to isHistorySyncActive before every
     * fetch and UI read.
     */
    private var streamGeneration = 0L
    /** Paging cursors for [loadOlderHistoryPage]: local cache offset first, then remote pages. */
    private var nextLocalOlderOffset = 0
    /**
     * Counts down. Values below 1 mean no remote pages remain. Once the local offset is also 0 or
     * less, hasOlderHistory becomes false.
     */
    private var nextRemoteOlderPage = 0
    /**
     * A load runs only when this equals the trimmed session id and the user id is non-empty.
     */
    private var olderHistoryConversationId: String = ""
    private var olderHistoryUserId: String = ""
    private var olderHistorySourceType: String = ""
    private var olderHistoryLoadJob: Job? = null

    /**
     * Loads the next page of older messages and prepends them to [AssistantChatUiState.messages].
     */
    fun loadOlderHistoryPage() {
        val st = _uiState.value
        val cid = st.sessionId.trim()
        // Ignores calls with no session, no more history, a load already running, or a reply still
        // streaming.
        if (cid.isEmpty() || !st.hasOlderHistory || st.loadingOlderHistory || st.streaming) return
        if (olderHistoryConversationId != cid || olderHistoryUserId.isEmpty()) return
        val streamGen = streamGeneration
        val loadUid = olderHistoryUserId
        // A blank source type falls back to the state's own type, then to chat type. For example,
        // chatType "Voice" gives "ai_voice".
        val srcType = olderHistorySourceType.ifBlank {
            st.historySourceType.ifBlank {
                if (st.chatType.equals("voice", ignoreCase = true)) "ai_voice" else "ai_chat"
            }
        }
        _uiState.update { it.copy(loadingOlderHistory = true) }
        // Cancelling the previous job keeps two loads from advancing the shared cursors at the
        // same time.
        olderHistoryLoadJob?.cancel()
        val pageSize = 50
        olderHistoryLoadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Up to two passes: a page that adds no new bubbles moves on to the next one.
                repeat(2) {
                    if (!isHistorySyncActive(streamGen, cid)) return@launch
                    var rows: List<MessageList> = emptyList()
                    val localOffset = nextLocalOlderOffset
                    val remotePage = nextRemoteOlderPage
                    val nextOffset: Int
                    val nextPage: Int
                    // Reads the cache window just below the offset. With offset 120 the window is
                    // offset 70, limit 50. With offset 30 it is offset 0, limit 30.
                    if (localOffset > 0) {
                        nextOffset = (localOffset - pageSize).coerceAtLeast(0)
                        val localLimit = localOffset - nextOffset
                        val cachedPage = AiConversationHistoryRepository.detailCachedPage(
                            appContext = appCtx,
                            userId = loadUid,
                            sourceType = srcType,
                            conversationId = cid,
                            limit = localLimit,
                            offset = nextOffset,
                        )
                        // The remote page stays unchanged until the local cache is drained.
                        nextPage = remotePage
                        rows = withContext(Dispatchers.Default) {
                            cachedPage.messages
                        }
                    } else if (remotePage >= 1) {
                        val remoteResult = AiConversationHistoryRepository.detailRemotePageAndCache(
                            appContext = appCtx,
                            userId = loadUid,
                            sourceType = srcType,
                            conversationId = cid,
                            page = remotePage,
                            limit = pageSize,
                        )
                        // A network failure leaves both cursors unmoved, so the next call retries
                        // the same page.
                        if (!remoteResult.networkOk) return@launch
                        nextOffset = localOffset
                        // For example, page 3 moves to 2, and page 1 moves to 0, which ends remote
                        // paging.
                        nextPage = (remotePage - 1).coerceAtLeast(0)
                        rows = withContext(Dispatchers.Default) {
                            remoteResult.messages
                        }
                    } else {
                        return@launch
                    }
                    // Returns null, ending the load, if the session changed or the sync is no
                    // longer active while fetching.
                    val current = withContext(Dispatchers.Main.immediate) {
                        if (!isHistorySyncActive(streamGen, cid) || _uiState.value.sessionId.trim() != cid) {
                            return@withContext null
                        }
                        _uiState.value.messages
                    } ?: return@launch
                    val prepended = withContext(Dispatchers.Default) {
                        buildIncrementalOlderBubbles(rows, current)
                    }
                    // The cursors advance even when the page added nothing new, so the second pass
                    // fetches the next page instead of the same one.
                    nextLocalOlderOffset = nextOffset
                    nextRemoteOlderPage = nextPage
                    // For example, offset 0 with page 2 still has more, while offset 0 with page 0
                    // has none.
                    val hasMore = !(nextLocalOlderOffset <= 0 && nextRemoteOlderPage < 1)
                    if (prepended.isNotEmpty()) {
                        withContext(Dispatchers.Main.immediate) {
                            // Checked again because the session may have changed during the
                            // off-thread bubble build.
                            if (!isHistorySyncActive(streamGen, cid) || _uiState.value.sessionId.trim() != cid) {
                                return@withContext
                            }
                            _uiState.update {
                                it.copy(
                                    messages = prepended + it.messages,
                                    hasOlderHistory = hasMore,
                                )
                            }
                        }
                        Timber.tag("AssistantChatVM")
                            .i(
                                "loadOlderHistoryPage prepended=${prepended.size} nextLocal=$nextLocalOlderOffset nextRemote=$nextRemoteOlderPage session=$cid",
                            )
                        return@launch
                    }
                    // When the page had only duplicates or hidden rows, a second pass runs. After
                    // two empty passes hasOlderHistory is left unchanged.
                    if (!hasMore) return@launch
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer load is not logged as a failure.
                throw e
            } catch (e: Exception) {
                Timber.tag("AssistantChatVM").w(e, "loadOlderHistoryPage failed session=$cid")
            } finally {
                withContext(Dispatchers.Main.immediate) {
                    // Clears the flag only for the session that started this load, leaving another
                    // session's state untouched.
                    _uiState.update { state ->
                        if (state.sessionId.trim() == cid) state.copy(loadingOlderHistory = false) else state
                    }
                }
            }
        }
    }

    /**
     * Turns fetched rows into new bubbles in fetched order. It drops non-chat roles, hidden
     * assistant payloads, and anything already shown or repeated within the fetch.
     */
    private fun buildIncrementalOlderBubbles(
        fetched: List<MessageList>,
        current: List<ChatBubbleUi>,
    ): List<ChatBubbleUi> {
        if (fetched.isEmpty()) return emptyList()
        // Message ids already on screen. Newly accepted ids are added too, so duplicates inside
        // one fetch are also skipped.
        val seen = current.mapNotNullTo(HashSet()) { it.messageId }.toMutableSet()
        val seenKeys = current.mapTo(HashSet(current.size)) { it.stableKey }
        val prepend = mutableListOf<ChatBubbleUi>()
        fetched.forEachIndexed { idx, m ->
            val role = m.role.trim()
            // Only user and assistant roles, in any case, become bubbles. Other roles are dropped.
            if (!role.equals("user", ignoreCase = true) && !role.equals("assistant", ignoreCase = true)) {
                return@forEachIndexed
            }
            if (role.equals("assistant", ignoreCase = true) &&
                AiHistoryMapper.isHiddenHistoryPayload(m.content)
            ) {
                return@forEachIndexed
            }
            val mid = m.id
            if (mid != null && mid in seen) return@forEachIndexed
            if (mid != null) seen += mid
            // Rows without an id get a key from index, role and content hash. For example, index 2
            // with role "user" gives "older_2_user_<hash>". The same content at a different index
            // therefore stays separate.
            val stableKey = if (mid != null) "msg_$mid" else "older_${idx}_${m.role}_${m.content.hashCode()}"
            if (stableKey in seenKeys) return@forEachIndexed
            seenKeys += stableKey
            prepend += ChatBubbleUi(
                stableKey = stableKey,
                role = m.role,
                content = m.content,
                messageId = mid,
                messageLang = m.contentLanguageCode,
            )
        }
        return prepend
    }

}
